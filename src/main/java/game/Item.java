package game;

// An equipment piece: id is its row in equip.txt (0 = none).
public final class Item {
	public byte id;
	public String name;
	public String note;
	public short[] effect;

	public Item(int id) {
		this.id = (byte) id;
	}
}
