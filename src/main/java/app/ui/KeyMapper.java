/*
 * Turns a device key code into a small set of game codes. It tries the reassignable static key
 * fields first, then fixed keypad codes, and returns 0 for anything it does not know.
 */
package app.ui;

public final class KeyMapper
{
  public static byte keyUp;
  public static byte keyLeft;
  public static byte keyRight;
  public static byte keyDown;
  public static byte keyFire;
  public static byte keySoftLeft;
  public static byte keySoftRight;
  public static byte key0 = 48;
  public static byte key1 = 49;
  public static byte key3 = 51;
  public static byte key7 = 55;
  public static byte key9 = 57;
  
  /**
   * The field checks run in order, so when two fields hold the same code the earlier one wins.
   * Until they are assigned, the direction, fire and soft-key fields are 0, so a keyCode of 0
   * returns 1. Soft keys come back as their own code.
   */
  public static int mapKey(int keyCode) { int key;
    if (keyCode == keyUp) {
      return 1;
    }
    if (keyCode == keyLeft) {
      return 2;
    }
    if (keyCode == keyRight) {
      return 5;
    }
    if (keyCode == keyDown) {
      return 6;
    }
    if (keyCode == keyFire) {
      return 8;
    }
    if (keyCode == keySoftLeft) {
      return keySoftLeft;
    }
    if (keyCode == keySoftRight) {
      return keySoftRight;
    }
    if (keyCode == key1) {
      return 49;
    }
    if (keyCode == key3) {
      return 51;
    }
    if (keyCode == key7) {
      return 55;
    }
    if (keyCode == key9) {
      return 57;
    }
    if (keyCode == key0) {
      return 48;
    }
    // These cases still apply after key0 to key9 are reassigned. For example, 52 (the keypad 4)
    // yields 2, the same result as keyLeft.
    switch (keyCode)
    {
    case 49: 
      key = 49;
      break;
    case 52: 
    case 102: 
      key = 2;
      break;
    case 56: 
    case 98: 
      key = 6;
      break;
    case 53: 
    case 103: 
      key = 8;
      break;
    case 50: 
    case 116: 
      key = 1;
      break;
    case 54: 
    case 104: 
      key = 5;
      break;
    case 35: 
      key = 35;
      break;
    case 42: 
      key = 42;
      break;
    case 48: 
      key = 48;
      break;
    case 51: 
      key = 51;
      break;
    case 55: 
      key = 55;
      break;
    case 57: 
      key = 57;
      break;
    default: 
      key = 0;
    }
    
    return key;
  }
}
