package level;

import game.Item;
import game.Skill;

// A party member as the save file holds it.
public final class SavedRole {
	public byte roleId;
	public int[] roleDatas;
	public byte[] magics;
	public Skill[] skills;
	public byte[] equipIds;
	public Item[] equips;
	public short x;
	public short y;
	public byte direction;
}
