package game;

// A skill: skillId is its row in skill.txt.
public final class Skill {
	public byte skillId;
	public String name;
	public byte effectType;
	public byte kind;
	public short power;
	public short mpCost;
	public String note;

	public Skill(byte skillId) {
		this.skillId = skillId;
	}
}
