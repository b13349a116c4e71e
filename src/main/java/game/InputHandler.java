/*
 * Routes key presses and screen taps to the in-game menu, but only while the battle object is at
 * stage 2 and mode 3; other combinations ignore input. handleKey maps the raw code through
 * KeyMapper and then dispatches on the shared GameMenu's state number. Each branch either moves
 * cursor fields on that menu, changes screens through its moveForward and moveBack calls, or acts
 * directly on GameData by using items and skills, saving, or trading. resetToMenu tears the menu
 * down and returns the battle to mode 1. handlePointer reuses the same state numbers for tap
 * regions that ScreenRegions finds. All state is read from singletons and static fields, so this
 * class keeps none of its own.
 */
package game;

import java.util.Vector;

import app.ui.ActionEntry;
import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods and no fields; every value it reads or changes lives on
 * MainCanvas.instance, GameMenu or GameData.
 */
public final class InputHandler
{
	// Mapped key codes: 1 up, 6 down, 2 left, 5 right, 8 fire
	public static void handleKey(int keyCode)
	{
		// Later checks compare the mapped value against literal direction codes and also against
		// the soft-key codes that KeyMapper exposes.
		int key = KeyMapper.mapKey(keyCode);
		// Used only by the record-store scan in state 9; the other loops use i1.
		int i;
		// Any screen other than stage 2 with mode 3 swallows the key without side effects.
		if (MainCanvas.instance.battle.stage != 2 || MainCanvas.instance.battle.mode != 3)
		{
			return;
		}
		// With no menu object there is nothing to dispatch to, so the battle drops back to mode 1
		// and the key is consumed.
		if (MainCanvas.instance.battle.menu == null)
		{
			MainCanvas.instance.battle.mode = 1;
			return;
		}
		// The quit prompt of the options screen intercepts both soft keys before the switch. Any
		// other key falls through to the normal state-9 handling below.
		if ((MainCanvas.instance.battle.menu.state == 9) && (GameMenu.aboutMode == 7))
		{
			if (key == KeyMapper.keySoftLeft)
			{
				// The canvas state is cleared first, then the thread pauses for 400 ms and
				// collects garbage before the music player is released. quitToTitle is set before
				// startScene runs, and GameData.reset comes after it.
				MainCanvas.state = 0;
				try
				{
					Thread.sleep(400L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				System.gc();
				if (MainCanvas.instance.battle.musicPlayer != null)
				{
					MainCanvas.instance.battle.musicPlayer.release();
					MainCanvas.instance.battle.musicPlayer = null;
				}

				GameData.quitToTitle = true;
				GameMIDlet.instance.startScene();

				GameData.reset();
				// Clearing aboutMode keeps the quit prompt from reappearing when the options
				// screen is next shown.
				GameMenu.aboutMode = 0;
				return;
			}
			if (key == KeyMapper.keySoftRight)
			{
				// Right soft only dismisses the prompt and leaves the options screen open.
				GameMenu.aboutMode = 0;
				return;
			}
		}

		switch (MainCanvas.instance.battle.menu.state)
		{
		// Equipment screen with two sub-states. In 6 the player picks a party member and a slot,
		// and in 7 picks a candidate for that slot. Fire or left soft moves from 6 to 7, and in 7
		// it applies the choice and returns to 6.
		case 8:
			// Declared inside the switch, so the loops in states 5, 6 and 4 share this one
			// variable.
			int i1;
			if (MainCanvas.instance.battle.menu.subState == 6)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					MainCanvas.instance.battle.menu.subState = 7;
				}
				else if (key == KeyMapper.keySoftRight)
				{
					MainCanvas.instance.battle.menu.moveBack();
				}
				else if (key == 1)
				{
					// Members whose equipIds is null ignore up and down entirely, and offsetX is
					// not reset for them either.
					if (MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.partyIndex].equipIds != null)
					{
						if (MainCanvas.instance.battle.menu.slotIndex > 0)
						{
							MainCanvas.instance.battle.menu.slotIndex = ((byte)(MainCanvas.instance.battle.menu.slotIndex - 1));
						}
						// offsetX is reset whenever the key is handled for a member with
						// equipment, even when slotIndex is already at its limit.
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 6)
				{
					if (MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.partyIndex].equipIds != null)
					{
						// The upper bound is equipIds.length - 3. For example, five ids give slot
						// indices 0 to 2.
						if (MainCanvas.instance.battle.menu.slotIndex < MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.partyIndex].equipIds.length - 3)
						{
							MainCanvas.instance.battle.menu.slotIndex = ((byte)(MainCanvas.instance.battle.menu.slotIndex + 1));
						}
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 2)
				{
					// Left and right clamp at the ends of the party without wrapping.
					// refreshCandidates runs only when the index actually changes, so candidates
					// always match the shown member.
					if (MainCanvas.instance.battle.menu.partyIndex > 0)
					{
						MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex - 1));
						MainCanvas.instance.battle.menu.refreshCandidates();
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 5)
				{
					if (MainCanvas.instance.battle.menu.partyIndex < MainCanvas.instance.battle.menu.party.length - 1)
					{
						MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex + 1));
						MainCanvas.instance.battle.menu.refreshCandidates();
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (MainCanvas.instance.battle.menu.subState == 7)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					// equipSelected runs while subState is still 7, and only afterwards does the
					// screen return to slot selection.
					MainCanvas.instance.battle.menu.equipSelected();
					MainCanvas.instance.battle.menu.subState = 6;
				}
				else if (key == KeyMapper.keySoftRight)
				{
					// Cancelling also zeroes slotOption, so the next visit to sub-state 7 starts
					// at the first option.
					MainCanvas.instance.battle.menu.subState = 6;
					MainCanvas.instance.battle.menu.slotOption = 0;
				}
				else if (key == 1)
				{
					// A null candidates row for the current slot blocks up and down, leaving
					// slotOption unchanged.
					if (MainCanvas.instance.battle.menu.candidates[MainCanvas.instance.battle.menu.slotIndex] != null)
					{
						if (MainCanvas.instance.battle.menu.slotOption > 0)
						{
							MainCanvas.instance.battle.menu.slotOption = ((byte)(MainCanvas.instance.battle.menu.slotOption - 1));
						}
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 6)
				{
					if (MainCanvas.instance.battle.menu.candidates[MainCanvas.instance.battle.menu.slotIndex] != null)
					{
						// The bound allows slotOption to reach candidates[slotIndex].length
						// itself. For example, three candidates give options 0 to 3.
						if (MainCanvas.instance.battle.menu.slotOption < MainCanvas.instance.battle.menu.candidates[MainCanvas.instance.battle.menu.slotIndex].length)
						{
							MainCanvas.instance.battle.menu.slotOption = ((byte)(MainCanvas.instance.battle.menu.slotOption + 1));
						}
						GameUtils.offsetX = 0;
					}
				}
			}
			break;

		// Skill target confirmation. The skill id stored in skillList is 1-based, so the name is
		// read at n - 1. Only the two names compared below change stats here; any other skill id
		// still saves and advances.
		case 5:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				GameMenu menu5 = MainCanvas.instance.battle.menu;
				int n = MainCanvas.instance.battle.menu.skillList[MainCanvas.instance.battle.menu.selectedSkill];
				GameMenu m = menu5;
				String s = GameData.role_skillNames[(n - 1)];
				// Single-target effect. The caster's MP in stats[5] is reduced by mpCost, and
				// power is added to stats[3] of targets[0], capped at stats[4]. For example, 40
				// plus 80 with a cap of 100 yields 100. A target whose stats[3] is 0 or below is
				// refused instead.
				if (s.equals("玉光经"))
				{
					int mp = m.party[m.partyIndex].stats[5];
					Skill a = m.party[m.partyIndex].skills[m.selectedSkill];
					m.party[m.partyIndex].stats[5] = ((short)(mp - a.mpCost));

					short p = m.party[m.partyIndex].skills[m.selectedSkill].power;
					if (m.party[m.targets[0]].stats[3] > 0)
					{
						m.party[m.targets[0]].stats[3] += p;
						if (m.party[m.targets[0]].stats[3] > m.party[m.targets[0]].stats[4])
						{
							m.party[m.targets[0]].stats[3] = m.party[m.targets[0]].stats[4];
						}
					}
					else
					{
						// The value read before the deduction is written back, so a refused cast
						// costs no MP.
						m.party[m.partyIndex].stats[5] = mp;
						MainCanvas.instance.battle.showMessage("技能使用无效");
					}
				}
				else if (s.equals("玉金经"))
				{
					int mp = m.party[m.partyIndex].stats[5];
					Skill a = m.party[m.partyIndex].skills[m.selectedSkill];
					m.party[m.partyIndex].stats[5] = ((short)(mp - a.mpCost));

					short p = m.party[m.partyIndex].skills[m.selectedSkill].power;
					for (i1 = 0; i1 < m.party.length; i1++)
					{
						if (m.party[i1].stats[3] > 0)
						{
							m.party[i1].stats[3] = ((short)(m.party[i1].stats[3] + p));
							if (m.party[i1].stats[3] > m.party[i1].stats[4])
							{
								m.party[i1].stats[3] = m.party[i1].stats[4];
							}
						}
					}
				}
				// The whole party record is saved after the effect, whichever skill matched.
				GameData.saveRoleRecords(GameData.party);
				if (MainCanvas.instance.battle.menu != null)
				{
					MainCanvas.instance.battle.menu.moveForward();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				MainCanvas.instance.battle.menu.moveBack();
			}
			else if (key == 1)
			{
				// The target cursor moves only when exactly one target is selected. All-party
				// selections, which list every index, ignore up and down.
				if ((MainCanvas.instance.battle.menu.targets != null) && (MainCanvas.instance.battle.menu.targets.length == 1) && (MainCanvas.instance.battle.menu.targets[0] > 0))
				{
					MainCanvas.instance.battle.menu.targets[0] = ((byte)(MainCanvas.instance.battle.menu.targets[0] - 1));
				}
			}
			else if (key == 6)
			{
				if ((MainCanvas.instance.battle.menu.targets != null) && (MainCanvas.instance.battle.menu.targets.length == 1) && (MainCanvas.instance.battle.menu.targets[0] < MainCanvas.instance.battle.menu.party.length - 1))
				{
					MainCanvas.instance.battle.menu.targets[0] = ((byte)(MainCanvas.instance.battle.menu.targets[0] + 1));
				}
			}
			break;

		// Item-use result screen. resultCode 0 waits for confirmation, 1 means the item was used,
		// and 2 means it was refused. Pressing fire while a result is showing clears it and
		// advances.
		case 7:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (MainCanvas.instance.battle.menu.resultCode == 0)
				{
					if (GameData._itemsData != null)
					{
						// Collects the Actor objects named by the indices in targets, in order,
						// into an array for useItem.
						Vector vector = new Vector();
						for (int n = 0; (MainCanvas.instance.battle.menu.targets != null) && (n < MainCanvas.instance.battle.menu.targets.length); n++)
						{
							vector.addElement(MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.targets[n]]);
						}
						Actor[] r = null;
						if (vector.size() > 0)
						{
							r = new Actor[vector.size()];
							vector.copyInto(r);
						}
						// A first target with stats[3] at 0 or below is refused with result 2,
						// unless the item name equals one of the two listed names. Item ids are
						// 1-based, hence the - 1.
						if ((r[0].stats[3] <= 0) && (!GameData.itemNames[(GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] - 1)].equals("还魂丹")) && (!GameData.itemNames[(GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] - 1)].equals("旺生丹")))
						{
							MainCanvas.instance.battle.menu.resultCode = 2;
						}
						else
						{
							GameMenu x = MainCanvas.instance.battle.menu;
							short s = GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0];
							Actor[] roles = r;
							GameMenu menu = x;
							// useItem can shrink or null the bag, so bagCursor is re-clamped
							// afterwards. For example, with four entries, cursor 3, and one entry
							// removed, the cursor becomes 2. An emptied bag, left null, sets it to
							// -1.
							GameData.useItem(roles, s);
							if (GameData._itemsData != null)
							{
								menu.bagCursor = ((byte)(menu.bagCursor > GameData._itemsData.length - 1 ? GameData._itemsData.length - 1 : menu.bagCursor));
							}
							else
							{
								menu.bagCursor = -1;
							}
							// Only the targeted actors are saved, not the whole party.
							GameData.saveRoleRecords(roles);
							MainCanvas.instance.battle.menu.resultCode = 1;
						}
					}
				}
				else
				{
					MainCanvas.instance.battle.menu.resultCode = 0;
					MainCanvas.instance.battle.menu.moveForward();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				// moveBack runs first, then resultCode is cleared so the next entry starts in the
				// waiting state.
				MainCanvas.instance.battle.menu.moveBack();
				MainCanvas.instance.battle.menu.resultCode = 0;
			}
			else if (key == 1)
			{
				if ((MainCanvas.instance.battle.menu.targets != null) && (MainCanvas.instance.battle.menu.targets.length == 1) && (MainCanvas.instance.battle.menu.targets[0] > 0))
				{
					MainCanvas.instance.battle.menu.targets[0] = ((byte)(MainCanvas.instance.battle.menu.targets[0] - 1));
				}
			}
			else if (key == 6)
			{
				if ((MainCanvas.instance.battle.menu.targets != null) && (MainCanvas.instance.battle.menu.targets.length == 1) && (MainCanvas.instance.battle.menu.targets[0] < MainCanvas.instance.battle.menu.party.length - 1))
				{
					MainCanvas.instance.battle.menu.targets[0] = ((byte)(MainCanvas.instance.battle.menu.targets[0] + 1));
				}
			}
			break;

		// This screen reacts only to right soft, which goes back.
		case 10:
			if (key == KeyMapper.keySoftRight)
			{
				MainCanvas.instance.battle.menu.moveBack();
			}
			break;

		// Bag screen. Fire accepts an item only when the bag exists, the count in column 1 is
		// positive, the id fits itemNames, and itemTypes marks it as type 1.
		case 6:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if ((GameData._itemsData != null) && (GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][1] > 0) && (GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] <= GameData.itemNames.length) && (GameData.itemTypes[(GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] - 1)] == 1))
				{
					// A range of -1 does nothing and shows no message. Range 1 starts a single
					// target at member 0. Any other range selects every party member.
					if (GameData.itemRanges[(GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] - 1)] != -1)
					{
						if (GameData.itemRanges[(GameData._itemsData[MainCanvas.instance.battle.menu.bagCursor][0] - 1)] == 1)
						{
							MainCanvas.instance.battle.menu.targets = new byte[]
							{
								0
							};
						}
						else
						{
							MainCanvas.instance.battle.menu.targets = new byte[MainCanvas.instance.battle.menu.party.length];
							for (i1 = 0; i1 < MainCanvas.instance.battle.menu.targets.length; i1++)
							{
								MainCanvas.instance.battle.menu.targets[i1] = ((byte)i1);
							}
						}
						MainCanvas.instance.battle.menu.moveForward();
					}
				}
				else if (GameData._itemsData != null)
				{
					// The refusal message appears only when a bag exists but the checks above
					// failed.
					MainCanvas.instance.battle.showMessage("不能使用");
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				MainCanvas.instance.battle.menu.moveBack();
			}
			else if (key == 2)
			{
				// Left and right step one entry within the bag bounds. Up and down do the same and
				// also clamp explicitly.
				if ((GameData._itemsData != null) && (MainCanvas.instance.battle.menu.bagCursor > 0))
				{
					MainCanvas.instance.battle.menu.bagCursor = ((byte)(MainCanvas.instance.battle.menu.bagCursor - 1));
				}
			}
			else if (key == 5)
			{
				if ((GameData._itemsData != null) && (MainCanvas.instance.battle.menu.bagCursor < GameData._itemsData.length - 1))
				{
					MainCanvas.instance.battle.menu.bagCursor = ((byte)(MainCanvas.instance.battle.menu.bagCursor + 1));
				}
			}
			else if (key == 1)
			{
				if (GameData._itemsData != null)
				{
					if (MainCanvas.instance.battle.menu.bagCursor > 0)
					{
						MainCanvas.instance.battle.menu.bagCursor = ((byte)(MainCanvas.instance.battle.menu.bagCursor - 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.bagCursor = 0;
					}
				}
			}
			else if (key == 6)
			{
				if (GameData._itemsData != null)
				{
					if (MainCanvas.instance.battle.menu.bagCursor < GameData._itemsData.length - 1)
					{
						MainCanvas.instance.battle.menu.bagCursor = ((byte)(MainCanvas.instance.battle.menu.bagCursor + 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.bagCursor = ((byte)(GameData._itemsData.length - 1));
					}
				}
			}
			break;

		// Grid over role_skillNames with listColumns entries per row. Up and down move a whole row
		// and clamp to the first or last entry, while left and right step by one and wrap around.
		case 16:
			if (key == KeyMapper.keySoftRight)
			{
				// selectedIndex is cleared before the menu is torn down, and pending is cleared
				// after it.
				MainCanvas.instance.battle.menu.selectedIndex = 0;
				resetToMenu();
				MainCanvas.instance.battle.pending = false;
			}
			else if (key == 1)
			{
				if (GameData.role_skillNames != null)
				{
					if (MainCanvas.instance.battle.menu.selectedIndex - MainCanvas.instance.battle.menu.listColumns >= 0)
					{
						MainCanvas.instance.battle.menu.selectedIndex = ((byte)(MainCanvas.instance.battle.menu.selectedIndex - MainCanvas.instance.battle.menu.listColumns));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedIndex = 0;
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 6)
			{
				if (GameData.role_skillNames != null)
				{
					// For example, with listColumns 3, eight names and index 6, moving down
					// computes 9, which exceeds 7, so the index becomes 7.
					if (MainCanvas.instance.battle.menu.selectedIndex + MainCanvas.instance.battle.menu.listColumns <= GameData.role_skillNames.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedIndex = ((byte)(MainCanvas.instance.battle.menu.selectedIndex + MainCanvas.instance.battle.menu.listColumns));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedIndex = ((byte)(GameData.role_skillNames.length - 1));
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 2)
			{
				if (GameData.role_skillNames != null)
				{
					MainCanvas.instance.battle.menu.selectedIndex = ((byte)(MainCanvas.instance.battle.menu.selectedIndex - 1));
					if (MainCanvas.instance.battle.menu.selectedIndex < 0)
					{
						MainCanvas.instance.battle.menu.selectedIndex = ((byte)(GameData.role_skillNames.length - 1));
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 5)
			{
				if (GameData.role_skillNames != null)
				{
					MainCanvas.instance.battle.menu.selectedIndex = ((byte)(MainCanvas.instance.battle.menu.selectedIndex + 1));
					if (MainCanvas.instance.battle.menu.selectedIndex > GameData.role_skillNames.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedIndex = 0;
					}
				}
				GameUtils.offsetX = 0;
			}
			break;

		// Top-level ring menu. Left and right move the cursor and record overlayAction 1 or 2.
		// Left also sets the overlay frame to one less than frameCountOf(0). Fire opens the chosen
		// sub-menu.
		case 1:
			if (key == KeyMapper.keySoftRight)
			{
				resetToMenu();
				MainCanvas.instance.battle.pending = false;
			}
			else if (key == 2)
			{
				MainCanvas.instance.battle.menu.prevCursor();
				MainCanvas.instance.battle.menu.overlayAction = 1;
				MainCanvas.instance.battle.menu.overlayMenu.setFrame(MainCanvas.instance.battle.menu.overlayMenu.frameCountOf(0) - 1);
			}
			else if (key == 5)
			{
				MainCanvas.instance.battle.menu.nextCursor();
				MainCanvas.instance.battle.menu.overlayAction = 2;
			}
			else if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				MainCanvas.instance.battle.menu.openSubMenu();
			}
			break;

		// Only sub-state 1 reacts. Changing the party member resets selectedSkill to 0 so it stays
		// inside the new member's skill list.
		case 2:
			if (MainCanvas.instance.battle.menu.subState == 1)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					MainCanvas.instance.battle.menu.moveForward();
				}
				else if (key == KeyMapper.keySoftRight)
				{
					MainCanvas.instance.battle.menu.moveBack();
				}
				else if (key == 2)
				{
					if (MainCanvas.instance.battle.menu.partyIndex > 0)
					{
						MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex - 1));
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
				}
				else if (key == 5)
				{
					if (MainCanvas.instance.battle.menu.partyIndex < MainCanvas.instance.battle.menu.party.length - 1)
					{
						MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex + 1));
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
				}
			}
			break;

		// Member selection. Fire refuses members whose stats[3] is 0 or below, and up and down
		// wrap around the party.
		case 3:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.partyIndex].stats[3] <= 0)
				{
					MainCanvas.instance.battle.showMessage("无法行动");
				}
				else
				{
					MainCanvas.instance.battle.menu.moveForward();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				MainCanvas.instance.battle.menu.moveBack();
			}
			else if (key == 1)
			{
				if (MainCanvas.instance.battle.menu.partyIndex > 0)
				{
					MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex - 1));
				}
				else
				{
					MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.party.length - 1));
				}
			}
			else if (key == 6)
			{
				if (MainCanvas.instance.battle.menu.partyIndex < MainCanvas.instance.battle.menu.party.length - 1)
				{
					MainCanvas.instance.battle.menu.partyIndex = ((byte)(MainCanvas.instance.battle.menu.partyIndex + 1));
				}
				else
				{
					MainCanvas.instance.battle.menu.partyIndex = 0;
				}
			}
			break;

		// Skill list. Fire checks in this order: role_mapSkillsData must be 1, then the caster's
		// stats[5] must cover role_skillMps. Only after both pass does it build targets the same
		// way the bag does and move forward.
		case 4:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (MainCanvas.instance.battle.menu.skillList != null)
				{
					if (GameData.role_mapSkillsData[(MainCanvas.instance.battle.menu.skillList[MainCanvas.instance.battle.menu.selectedSkill] - 1)] != 1)
					{
						// This message is set directly on the menu with a 40-tick timer, unlike
						// the showMessage calls elsewhere.
						MainCanvas.instance.battle.menu.messageTimer = 40;
						MainCanvas.instance.battle.menu.message = "平时不能使用";
						MainCanvas.instance.battle.menu.messageVisible = true;
					}
					else if (MainCanvas.instance.battle.menu.party[MainCanvas.instance.battle.menu.partyIndex].stats[5] < GameData.role_skillMps[(MainCanvas.instance.battle.menu.skillList[MainCanvas.instance.battle.menu.selectedSkill] - 1)])
					{
						MainCanvas.instance.battle.showMessage("MP不足");
					}
					else
					{
						if (GameData.role_skillRanges[(MainCanvas.instance.battle.menu.skillList[MainCanvas.instance.battle.menu.selectedSkill] - 1)] == 1)
						{
							MainCanvas.instance.battle.menu.targets = new byte[]
							{
								0
							};
						}
						else
						{
							MainCanvas.instance.battle.menu.targets = new byte[MainCanvas.instance.battle.menu.party.length];
							for (i1 = 0; i1 < MainCanvas.instance.battle.menu.targets.length; i1++)
							{
								MainCanvas.instance.battle.menu.targets[i1] = ((byte)i1);
							}
						}
						MainCanvas.instance.battle.menu.moveForward();
					}
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				// The message timer is zeroed before going back so that a pending message does not
				// carry over.
				MainCanvas.instance.battle.menu.messageTimer = 0;
				MainCanvas.instance.battle.menu.moveBack();
			}
			else if (key == 1)
			{
				// Up and down clamp at the list ends, while left and right wrap. All four keys
				// require a non-null skillList.
				if (MainCanvas.instance.battle.menu.skillList != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill > 0)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill - 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 6)
			{
				if (MainCanvas.instance.battle.menu.skillList != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill < MainCanvas.instance.battle.menu.skillList.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill + 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.skillList.length - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 2)
			{
				if (MainCanvas.instance.battle.menu.skillList != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill <= 0)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.skillList.length - 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 5)
			{
				if (MainCanvas.instance.battle.menu.skillList != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill >= MainCanvas.instance.battle.menu.skillList.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill + 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			break;

		// Options screen whose sub-view is GameMenu.aboutMode: 0 the list, 1 and 2 text pages, 3
		// the save-slot chooser, 4 help, 6 the overwrite prompt and 7 the quit prompt. Fire
		// dispatches on aboutMode first, then on the text of the highlighted item.
		case 9:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameMenu.aboutMode == 3)
				{
					// Scans the existing record store names for this slot's file. A match opens
					// the overwrite prompt with choice 0 preselected; otherwise the game saves at
					// once and shows the save icon for 8 ticks.
					String[] records = RecordStore.listRecordStores();
					byte b = 0;
					i = 0;
					while ((records != null) && (i < records.length))
					{
						if (records[i].equals(GameData.saveFileName[MainCanvas.instance.battle.menu.saveSlot]))
						{
							b = 1;
						}
						i++;
					}
					if (b != 0)
					{
						MainCanvas.instance.battle.menu.overwriteChoice = 0;
						GameMenu.aboutMode = 6;
					}
					else
					{
						GameData.save(GameData.saveFileName[MainCanvas.instance.battle.menu.saveSlot]);
						MainCanvas.instance.battle.menu.saveIconTimer = 8;
						MainCanvas.instance.battle.menu.showSaveIcon = true;
					}
				}
				else if (GameMenu.aboutMode == 6)
				{
					// Choice 0 saves and returns to the slot chooser, while choice 1 drops back to
					// the option list without saving.
					if (MainCanvas.instance.battle.menu.overwriteChoice == 0)
					{
						GameData.save(GameData.saveFileName[MainCanvas.instance.battle.menu.saveSlot]);
						MainCanvas.instance.battle.menu.saveIconTimer = 8;
						MainCanvas.instance.battle.menu.showSaveIcon = true;
						GameMenu.aboutMode = 3;
					}
					else if (MainCanvas.instance.battle.menu.overwriteChoice == 1)
					{
						GameMenu.aboutMode = 0;
					}
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("储存进度"))
				{
					GameMenu.aboutMode = 3;
					MainCanvas.instance.battle.menu.saveSlot = 0;
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("音乐开关"))
				{
					// The flag flips first, and its new value decides whether music starts or
					// stops.
					GameMIDlet.instance.musicEnabled = !GameMIDlet.instance.musicEnabled;
					if (GameMIDlet.instance.musicEnabled)
					{
						MainCanvas.instance.battle.playMusic();
					}
					else
					{
						MainCanvas.instance.battle.stopMusic();
					}
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("贴示开关"))
				{
					GameMIDlet.instance.gameCanvas.battle.extraOptionOn = !GameMIDlet.instance.gameCanvas.battle.extraOptionOn;
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("制作人员"))
				{
					GameMenu.aboutMode = 1;
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("版本说明"))
				{
					GameMenu.aboutMode = 2;
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("游戏帮助"))
				{
					// The help text is the part of about.txt between the two markers, wrapped to
					// GameData.stepCounter - 10. The arrow sheet is cut into three equal columns
					// and the first two are kept. For example, a 60-pixel sheet gives frames at x
					// 0 and 20, each 20 wide.
					String text = GameUtils.readResourceText("/txt/about.txt");
					MainCanvas.instance.battle.menu.label = GameUtils.between(text, "help:", "helpEnd");
					MainCanvas.instance.battle.menu.helpLines = GameUtils.splitAndWrap(MainCanvas.instance.battle.menu.label, "\r\n", GameData.stepCounter - 10);
					MainCanvas.instance.battle.menu.label = null;
					Image arrow = GameUtils.loadImage("/sys/arrow.ps");
					MainCanvas.instance.battle.menu.scrollArrows = new Image[2];
					for (int i3 = 0; i3 < 2; i3++)
					{
						MainCanvas.instance.battle.menu.scrollArrows[i3] = Image.createImage(arrow, i3 * (arrow.getWidth() / 3), 0, arrow.getWidth() / 3, arrow.getHeight(), 0);
					}
					GameMenu.aboutMode = 4;
				}
				else if (MainCanvas.instance.battle.menu.menuItems[MainCanvas.instance.battle.menu.menuCursor].equals("返回主菜单"))
				{
					GameMenu.aboutMode = 7;
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				// Right soft closes sub-views 1, 2, 3, 4 and 6 back to the list. Only from the
				// list itself does it leave the screen.
				if ((GameMenu.aboutMode == 1) || (GameMenu.aboutMode == 2) || (GameMenu.aboutMode == 3) || (GameMenu.aboutMode == 4) || (GameMenu.aboutMode == 6))
				{
					GameMenu.aboutMode = 0;
				}
				else
				{
					MainCanvas.instance.battle.menu.moveBack();
				}
			}
			else if (key == 1)
			{
				// Up and down move the save slot without wrapping in view 3 and are ignored in
				// help view 4. Otherwise they move the option cursor and wrap.
				if (GameMenu.aboutMode == 3)
				{
					if (MainCanvas.instance.battle.menu.saveSlot > 0)
					{
						MainCanvas.instance.battle.menu.saveSlot = ((byte)(MainCanvas.instance.battle.menu.saveSlot - 1));
					}
				}
				else if (GameMenu.aboutMode == 4)
				{
				}
				else if (MainCanvas.instance.battle.menu.menuCursor > 0)
				{
					MainCanvas.instance.battle.menu.menuCursor = ((byte)(MainCanvas.instance.battle.menu.menuCursor - 1));
				}
				else
				{
					MainCanvas.instance.battle.menu.menuCursor = ((byte)(MainCanvas.instance.battle.menu.menuItems.length - 1));
				}
			}
			else if (key == 6)
			{
				if (GameMenu.aboutMode == 3)
				{
					if (MainCanvas.instance.battle.menu.saveSlot < GameData.saveFileName.length - 1)
					{
						MainCanvas.instance.battle.menu.saveSlot = ((byte)(MainCanvas.instance.battle.menu.saveSlot + 1));
					}
				}
				else if (GameMenu.aboutMode == 4)
				{
				}
				else if (MainCanvas.instance.battle.menu.menuCursor < MainCanvas.instance.battle.menu.menuItems.length - 1)
				{
					MainCanvas.instance.battle.menu.menuCursor = ((byte)(MainCanvas.instance.battle.menu.menuCursor + 1));
				}
				else
				{
					MainCanvas.instance.battle.menu.menuCursor = 0;
				}
			}
			else if (key == 2)
			{
				// In the overwrite prompt, left picks choice 0 and right picks choice 1.
				if (GameMenu.aboutMode == 6)
				{
					MainCanvas.instance.battle.menu.overwriteChoice = 0;
				}
			}
			else if ((key == 5) && (GameMenu.aboutMode == 6))
			{
				MainCanvas.instance.battle.menu.overwriteChoice = 1;
			}
			break;

		// Character list. Only the fire code advances here, not left soft. Up and down clamp
		// charIndex to the roleIds bounds.
		case 12:
			if (key == 8)
			{
				MainCanvas.instance.battle.menu.moveForward();
			}
			else if (key == KeyMapper.keySoftRight)
			{
				resetToMenu();
				MainCanvas.instance.battle.pending = false;
			}
			else if (key == 1)
			{
				if (MainCanvas.instance.battle.menu.charIndex > 0)
				{
					MainCanvas.instance.battle.menu.charIndex = ((byte)(MainCanvas.instance.battle.menu.charIndex - 1));
				}
			}
			else if (key == 6)
			{
				if ((MainCanvas.instance.battle.menu.roleIds != null) && (MainCanvas.instance.battle.menu.charIndex < MainCanvas.instance.battle.menu.roleIds.length - 1))
				{
					MainCanvas.instance.battle.menu.charIndex = ((byte)(MainCanvas.instance.battle.menu.charIndex + 1));
				}
			}
			break;

		// Shop screen. confirmState 0 picks a row and a quantity, and confirmState 1 is the yes/no
		// dialog.
		case 11:
			if (MainCanvas.instance.battle.menu.confirmState == 0)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					MainCanvas.instance.battle.menu.showCoinWarning = false;
					if (MainCanvas.instance.battle.menu.tradeList == null)
					{
						return;
					}
					// The dialog opens only when quantity times the row's price in column 1 is
					// positive.
					if (MainCanvas.instance.battle.menu.tradeCount * MainCanvas.instance.battle.menu.tradeList[MainCanvas.instance.battle.menu.tradeCursor][1] > 0)
					{
						MainCanvas.instance.battle.menu.confirmState = 1;
					}
				}
				else if (key == KeyMapper.keySoftRight)
				{
					MainCanvas.instance.battle.menu.showCoinWarning = false;
					resetToMenu();
					MainCanvas.instance.battle.pending = false;
				}
				else if (key == 1)
				{
					MainCanvas.instance.battle.menu.showCoinWarning = false;
					if (MainCanvas.instance.battle.menu.tradeList == null)
					{
						return;
					}
					if (MainCanvas.instance.battle.menu.tradeCursor > 0)
					{
						MainCanvas.instance.battle.menu.tradeCursor = ((byte)(MainCanvas.instance.battle.menu.tradeCursor - 1));
						// Changing rows resets the quantity to 0.
						MainCanvas.instance.battle.menu.tradeCount = 0;
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 6)
				{
					MainCanvas.instance.battle.menu.showCoinWarning = false;
					if (MainCanvas.instance.battle.menu.tradeList == null)
					{
						return;
					}
					if (MainCanvas.instance.battle.menu.tradeCursor < MainCanvas.instance.battle.menu.tradeList.length - 1)
					{
						MainCanvas.instance.battle.menu.tradeCursor = ((byte)(MainCanvas.instance.battle.menu.tradeCursor + 1));
						MainCanvas.instance.battle.menu.tradeCount = 0;
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 2)
				{
					MainCanvas.instance.battle.menu.showCoinWarning = false;
					if (MainCanvas.instance.battle.menu.tradeList == null)
					{
						return;
					}
					if (MainCanvas.instance.battle.menu.tradeCount > 0)
					{
						MainCanvas.instance.battle.menu.tradeCount = ((byte)(MainCanvas.instance.battle.menu.tradeCount - 1));
					}
				}
				else if (key == 5)
				{
					if (MainCanvas.instance.battle.menu.tradeList == null)
					{
						return;
					}
					// Buy modes 1 and 3 add one only if (count + 1) × price is within
					// GameData._money and count is at most 8 beforehand, so nine is the maximum.
					// For example, price 30, money 100 and count 3 gives 120, so the count stays
					// at 3.
					if (MainCanvas.instance.battle.menu.tradeMode == 1)
					{
						// The coin warning flag is raised on every right press in a buy mode and
						// cleared by the other keys.
						MainCanvas.instance.battle.menu.showCoinWarning = true;
						if ((MainCanvas.instance.battle.menu.tradeCount + 1) * MainCanvas.instance.battle.menu.tradeList[MainCanvas.instance.battle.menu.tradeCursor][1] <= GameData._money)
						{
							if (MainCanvas.instance.battle.menu.tradeCount <= 8)
							{
								MainCanvas.instance.battle.menu.tradeCount = ((byte)(MainCanvas.instance.battle.menu.tradeCount + 1));
							}
						}
					}
					else if (MainCanvas.instance.battle.menu.tradeMode == 3)
					{
						MainCanvas.instance.battle.menu.showCoinWarning = true;
						if ((MainCanvas.instance.battle.menu.tradeCount + 1) * MainCanvas.instance.battle.menu.tradeList[MainCanvas.instance.battle.menu.tradeCursor][1] <= GameData._money)
						{
							if (MainCanvas.instance.battle.menu.tradeCount <= 8)
							{
								MainCanvas.instance.battle.menu.tradeCount = ((byte)(MainCanvas.instance.battle.menu.tradeCount + 1));
							}
						}
					}
					else if ((MainCanvas.instance.battle.menu.tradeMode == 2) || (MainCanvas.instance.battle.menu.tradeMode == 4))
					{
						// Sell modes cap the quantity at the number owned for this row, and also
						// at nine.
						if ((MainCanvas.instance.battle.menu.tradeCount < MainCanvas.instance.battle.menu.ownedCounts[MainCanvas.instance.battle.menu.tradeCursor]) && (MainCanvas.instance.battle.menu.tradeCount <= 8))
						{
							MainCanvas.instance.battle.menu.tradeCount = ((byte)(MainCanvas.instance.battle.menu.tradeCount + 1));
						}
					}
				}
			}
			else if (MainCanvas.instance.battle.menu.confirmState == 1)
			{
				if (MainCanvas.instance.battle.menu.tradeList == null)
				{
					return;
				}
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					// Only choice 1 performs the trade. Left sets choice 1 and right sets choice
					// 0; after a trade the choice is reset to 0.
					if (MainCanvas.instance.battle.menu.confirmChoice == 1)
					{
						if ((MainCanvas.instance.battle.menu.tradeMode == 1) || (MainCanvas.instance.battle.menu.tradeMode == 3))
						{
							MainCanvas.instance.battle.menu.buyItem();
						}
						else if ((MainCanvas.instance.battle.menu.tradeMode == 2) || (MainCanvas.instance.battle.menu.tradeMode == 4))
						{
							MainCanvas.instance.battle.menu.sellItem();
						}
						MainCanvas.instance.battle.menu.confirmState = 0;
						MainCanvas.instance.battle.menu.confirmChoice = 0;
					}
					else
					{
						MainCanvas.instance.battle.menu.confirmState = 0;
					}
				}
				else if (key == KeyMapper.keySoftRight)
				{
					MainCanvas.instance.battle.menu.confirmState = 0;
				}
				else if (key == 2)
				{
					MainCanvas.instance.battle.menu.confirmChoice = 1;
				}
				else if (key == 5)
				{
					MainCanvas.instance.battle.menu.confirmChoice = 0;
				}
			}
			break;

		// Skill grid for teamRolesData[charIndex] with columnCount entries per row. Up and down
		// clamp and left and right wrap, as in state 16. Fire does nothing beyond the roleIds
		// check.
		case 14:
			if (key == KeyMapper.keySoftRight)
			{
				MainCanvas.instance.battle.menu.moveBack();
			}
			else if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (MainCanvas.instance.battle.menu.roleIds == null)
				{
					return;
				}
			}
			else if (key == 1)
			{
				if (GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill - MainCanvas.instance.battle.menu.columnCount >= 0)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill - MainCanvas.instance.battle.menu.columnCount));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 6)
			{
				if (GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill + MainCanvas.instance.battle.menu.columnCount <= GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill + MainCanvas.instance.battle.menu.columnCount));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills.length - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 2)
			{
				if (GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill <= 0)
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills.length - 1));
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 5)
			{
				if (GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills != null)
				{
					if (MainCanvas.instance.battle.menu.selectedSkill >= GameData.teamRolesData[MainCanvas.instance.battle.menu.charIndex].skills.length - 1)
					{
						MainCanvas.instance.battle.menu.selectedSkill = 0;
					}
					else
					{
						MainCanvas.instance.battle.menu.selectedSkill = ((byte)(MainCanvas.instance.battle.menu.selectedSkill + 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Drops the menu and team data before collecting garbage, then resets the battle. Clearing
	 * keyHeld and keyReleasedMask keeps input state from carrying into mode 1. Callers shown
	 * ignore the result, which is always true.
	 */
	private static boolean resetToMenu()
	{
		MainCanvas.instance.battle.menu = null;
		GameData.teamRolesData = null;
		System.gc();

		MainCanvas.instance.battle.reset();
		MainCanvas.instance.keyHeld = 0;
		MainCanvas.instance.keyReleasedMask = 0;
		ScreenRegions.setMode(1);
		System.gc();
		MainCanvas.instance.battle.mode = 1;

		return true;
	}

	/**
	 * Same stage and mode guard as handleKey. Entries of kind 3 close the menu outright, and
	 * entries of kind 2 act as a back command for the current state. Other kinds, or taps that hit
	 * no region, do nothing.
	 */
	public static void handlePointer(int screenX, int screenY)
	{
		if ((MainCanvas.instance.battle.stage != 2) || (MainCanvas.instance.battle.mode != 3))
		{
			return;
		}
		ActionEntry entry = ScreenRegions.findEntryAt(screenX, screenY);
		if (entry != null)
		{
			if (entry.kind == 3)
			{
				// The menu is replaced by a fresh entry list, input state is cleared, and both the
				// battle and ScreenRegions return to mode 1.
				MainCanvas.instance.battle.menu = null;
				MainCanvas.instance.battle.clearEntries();
				MainCanvas.instance.battle.addEntry();
				MainCanvas.instance.keyHeld = 0;
				MainCanvas.instance.keyReleasedMask = 0;
				MainCanvas.instance.battle.pending = false;
				MainCanvas.instance.battle.mode = 1;
				ScreenRegions.setMode(1);
			}
			else if (entry.kind == 2)
			{
				switch (MainCanvas.instance.battle.menu.state)
				{
				case 8:
					// In the equipment screen, back leaves the candidate list first; only from
					// slot selection does it leave the screen.
					if (MainCanvas.instance.battle.menu.subState == 7)
					{
						MainCanvas.instance.battle.menu.subState = 6;
					}
					else
					{
						MainCanvas.instance.battle.menu.moveBack();
					}
					break;
				case 9:
					// Any sub-view of the options screen, the quit prompt included, closes to the
					// list before back leaves the screen.
					if ((GameMenu.aboutMode == 1) || (GameMenu.aboutMode == 2) || (GameMenu.aboutMode == 3) || (GameMenu.aboutMode == 4) || (GameMenu.aboutMode == 6) || (GameMenu.aboutMode == 7))
					{
						GameMenu.aboutMode = 0;
					}
					else
					{
						MainCanvas.instance.battle.menu.moveBack();
					}
					break;
				default:
					MainCanvas.instance.battle.menu.moveBack();
				}
			}
		}
	}
}
