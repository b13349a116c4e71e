package game;

import java.util.Vector;

import app.ui.ActionEntry;
import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class InputHandler
{
	// Mapped key codes: 1 up, 6 down, 2 left, 5 right, 8 fire
	public static void handleKey(int keyCode)
	{
		int key = KeyMapper.mapKey(keyCode);
		int i;
		if (GameCanvas.instance.scene.sceneType != 2 || GameCanvas.instance.scene.sceneState != 3)
		{
			return;
		}
		if (GameCanvas.instance.scene.menu == null)
		{
			GameCanvas.instance.scene.sceneState = 1;
			return;
		}
		if ((GameCanvas.instance.scene.menu.state == 9) && (GameMenu.aboutMode == 7))
		{
			if (key == KeyMapper.keySoftLeft)
			{
				GameCanvas.state = 0;
				try
				{
					Thread.sleep(400L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				System.gc();
				if (GameCanvas.instance.scene.resources != null)
				{
					GameCanvas.instance.scene.resources.release();
					GameCanvas.instance.scene.resources = null;
				}

				GameData.debugMode = true;
				GameMIDlet.instance.startScene();

				GameData.clearCache();
				return;
			}
			if (key == KeyMapper.keySoftRight)
			{
				GameMenu.aboutMode = 0;
				return;
			}
		}

		switch (GameCanvas.instance.scene.menu.state)
		{
		case 8:
			int i1;
			if (GameCanvas.instance.scene.menu.subState == 6)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					GameCanvas.instance.scene.menu.subState = 7;
				}
				else if (key == KeyMapper.keySoftRight)
				{
					GameCanvas.instance.scene.menu.moveDown();
				}
				else if (key == 1)
				{
					if (GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.partyIndex].equipSlots != null)
					{
						if (GameCanvas.instance.scene.menu.messageIndex > 0)
						{
							GameCanvas.instance.scene.menu.messageIndex = ((byte)(GameCanvas.instance.scene.menu.messageIndex - 1));
						}
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 6)
				{
					if (GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.partyIndex].equipSlots != null)
					{
						if (GameCanvas.instance.scene.menu.messageIndex < GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.partyIndex].equipSlots.length - 3)
						{
							GameCanvas.instance.scene.menu.messageIndex = ((byte)(GameCanvas.instance.scene.menu.messageIndex + 1));
						}
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 2)
				{
					if (GameCanvas.instance.scene.menu.partyIndex > 0)
					{
						GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex - 1));
						GameCanvas.instance.scene.menu.updateCandidates();
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 5)
				{
					if (GameCanvas.instance.scene.menu.partyIndex < GameCanvas.instance.scene.menu.party.length - 1)
					{
						GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex + 1));
						GameCanvas.instance.scene.menu.updateCandidates();
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (GameCanvas.instance.scene.menu.subState == 7)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					GameCanvas.instance.scene.menu.equipSelected();
					GameCanvas.instance.scene.menu.subState = 6;
				}
				else if (key == KeyMapper.keySoftRight)
				{
					GameCanvas.instance.scene.menu.subState = 6;
					GameCanvas.instance.scene.menu.slotOption = 0;
				}
				else if (key == 1)
				{
					if (GameCanvas.instance.scene.menu.candidates[GameCanvas.instance.scene.menu.messageIndex] != null)
					{
						if (GameCanvas.instance.scene.menu.slotOption > 0)
						{
							GameCanvas.instance.scene.menu.slotOption = ((byte)(GameCanvas.instance.scene.menu.slotOption - 1));
						}
						GameUtils.offsetX = 0;
					}
				}
				else if (key == 6)
				{
					if (GameCanvas.instance.scene.menu.candidates[GameCanvas.instance.scene.menu.messageIndex] != null)
					{
						if (GameCanvas.instance.scene.menu.slotOption < GameCanvas.instance.scene.menu.candidates[GameCanvas.instance.scene.menu.messageIndex].length)
						{
							GameCanvas.instance.scene.menu.slotOption = ((byte)(GameCanvas.instance.scene.menu.slotOption + 1));
						}
						GameUtils.offsetX = 0;
					}
				}
			}
			break;

		case 5:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				GameMenu menu5 = GameCanvas.instance.scene.menu;
				int n = GameCanvas.instance.scene.menu.usableItems[GameCanvas.instance.scene.menu.selectedItem];
				GameMenu m = menu5;
				String s = GameData.skillNames[(n - 1)];
				if (s.equals("玉光经"))
				{
					int mp = m.party[m.partyIndex].stats[5];
					Ability a = m.party[m.partyIndex].abilities[m.party[m.partyIndex].equipIndex];
					m.party[m.partyIndex].stats[5] = ((short)(mp - a.mpCost));

					short p = m.party[m.partyIndex].abilities[m.party[m.partyIndex].equipIndex].power;
					if (m.party[m.party[m.partyIndex].targets[0]].stats[3] > 0)
					{
						m.party[m.party[m.partyIndex].targets[0]].stats[3] += p;
						if (m.party[m.party[m.partyIndex].targets[0]].stats[3] > m.party[m.party[m.partyIndex].targets[0]].stats[4])
						{
							m.party[m.party[m.partyIndex].targets[0]].stats[3] = m.party[m.party[m.partyIndex].targets[0]].stats[4];
						}
					}
					else
					{
						GameCanvas.instance.scene.showMessage("技能使用无效");
					}
				}
				else if (s.equals("玉金经"))
				{
					int mp = m.party[m.partyIndex].stats[5];
					Ability a = m.party[m.partyIndex].abilities[m.party[m.partyIndex].equipIndex];
					m.party[m.partyIndex].stats[5] = ((short)(mp - a.mpCost));

					short p = m.party[m.partyIndex].abilities[m.party[m.partyIndex].equipIndex].power;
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
				GameData.saveRoleRecords(GameData.party);
				if (GameCanvas.instance.scene.menu != null)
				{
					GameCanvas.instance.scene.menu.moveUp();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
			}
			else if (key == 1)
			{
				if ((GameCanvas.instance.scene.menu.targets != null) && (GameCanvas.instance.scene.menu.targets.length == 1) && (GameCanvas.instance.scene.menu.targets[0] > 0))
				{
					GameCanvas.instance.scene.menu.targets[0] = ((byte)(GameCanvas.instance.scene.menu.targets[0] - 1));
				}
			}
			else if (key == 6)
			{
				if ((GameCanvas.instance.scene.menu.targets != null) && (GameCanvas.instance.scene.menu.targets.length == 1) && (GameCanvas.instance.scene.menu.targets[0] < GameCanvas.instance.scene.menu.party.length - 1))
				{
					GameCanvas.instance.scene.menu.targets[0] = ((byte)(GameCanvas.instance.scene.menu.targets[0] + 1));
				}
			}
			break;

		case 7:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameCanvas.instance.scene.menu.useStep == 0)
				{
					if (GameData.itemInventory != null)
					{
						Vector vector = new Vector();
						for (int n = 0; (GameCanvas.instance.scene.menu.targets != null) && (n < GameCanvas.instance.scene.menu.targets.length); n++)
						{
							vector.addElement(GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.targets[n]]);
						}
						Role[] r = null;
						if (vector.size() > 0)
						{
							r = new Role[vector.size()];
							vector.copyInto(r);
						}
						if ((r[0].stats[3] <= 0) && (!GameData.itemNames[(GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] - 1)].equals("还魂丹")) && (!GameData.itemNames[(GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] - 1)].equals("旺生丹")))
						{
							GameCanvas.instance.scene.menu.useStep = 2;
						}
						else
						{
							GameMenu x = GameCanvas.instance.scene.menu;
							short s = GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0];
							Role[] roles = r;
							GameMenu menu = x;
							GameData.useItem(roles, s);
							if (GameData.itemInventory != null)
							{
								menu.itemIndex = ((byte)(menu.itemIndex > GameData.itemInventory.length - 1 ? GameData.itemInventory.length - 1 : menu.itemIndex));
							}
							else
							{
								menu.itemIndex = -1;
							}
							GameData.saveRoleRecords(roles);
							GameCanvas.instance.scene.menu.useStep = 1;
						}
					}
				}
				else
				{
					GameCanvas.instance.scene.menu.useStep = 0;
					GameCanvas.instance.scene.menu.moveUp();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
				GameCanvas.instance.scene.menu.useStep = 0;
			}
			else if (key == 1)
			{
				if ((GameCanvas.instance.scene.menu.targets != null) && (GameCanvas.instance.scene.menu.targets.length == 1) && (GameCanvas.instance.scene.menu.targets[0] > 0))
				{
					GameCanvas.instance.scene.menu.targets[0] = ((byte)(GameCanvas.instance.scene.menu.targets[0] - 1));
				}
			}
			else if (key == 6)
			{
				if ((GameCanvas.instance.scene.menu.targets != null) && (GameCanvas.instance.scene.menu.targets.length == 1) && (GameCanvas.instance.scene.menu.targets[0] < GameCanvas.instance.scene.menu.party.length - 1))
				{
					GameCanvas.instance.scene.menu.targets[0] = ((byte)(GameCanvas.instance.scene.menu.targets[0] + 1));
				}
			}
			break;

		case 10:
			if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
			}
			break;

		case 6:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if ((GameData.itemInventory != null) && (GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][1] > 0) && (GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] <= GameData.itemNames.length) && (GameData.itemTypes[(GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] - 1)] == 1))
				{
					if (GameData.itemRanges[(GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] - 1)] != -1)
					{
						if (GameData.itemRanges[(GameData.itemInventory[GameCanvas.instance.scene.menu.itemIndex][0] - 1)] == 1)
						{
							GameCanvas.instance.scene.menu.targets = new byte[]
							{
								0
							};
						}
						else
						{
							GameCanvas.instance.scene.menu.targets = new byte[GameCanvas.instance.scene.menu.party.length];
							for (i1 = 0; i1 < GameCanvas.instance.scene.menu.targets.length; i1++)
							{
								GameCanvas.instance.scene.menu.targets[i1] = ((byte)i1);
							}
						}
						GameCanvas.instance.scene.menu.moveUp();
					}
				}
				else if (GameData.itemInventory != null)
				{
					GameCanvas.instance.scene.showMessage("不能使用");
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
			}
			else if (key == 2)
			{
				if ((GameData.itemInventory != null) && (GameCanvas.instance.scene.menu.itemIndex > 0))
				{
					GameCanvas.instance.scene.menu.itemIndex = ((byte)(GameCanvas.instance.scene.menu.itemIndex - 1));
				}
			}
			else if (key == 5)
			{
				if ((GameData.itemInventory != null) && (GameCanvas.instance.scene.menu.itemIndex < GameData.itemInventory.length - 1))
				{
					GameCanvas.instance.scene.menu.itemIndex = ((byte)(GameCanvas.instance.scene.menu.itemIndex + 1));
				}
			}
			else if (key == 1)
			{
				if (GameData.itemInventory != null)
				{
					if (GameCanvas.instance.scene.menu.itemIndex > 0)
					{
						GameCanvas.instance.scene.menu.itemIndex = ((byte)(GameCanvas.instance.scene.menu.itemIndex - 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.itemIndex = 0;
					}
				}
			}
			else if (key == 6)
			{
				if (GameData.itemInventory != null)
				{
					if (GameCanvas.instance.scene.menu.itemIndex < GameData.itemInventory.length - 1)
					{
						GameCanvas.instance.scene.menu.itemIndex = ((byte)(GameCanvas.instance.scene.menu.itemIndex + 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.itemIndex = ((byte)(GameData.itemInventory.length - 1));
					}
				}
			}
			break;

		case 16:
			if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.tradeList = 0;
				resetToMenu();
				GameCanvas.instance.scene.pending = false;
			}
			else if (key == 1)
			{
				if (GameData.skillNames != null)
				{
					if (GameCanvas.instance.scene.menu.tradeList - GameCanvas.instance.scene.menu.listX >= 0)
					{
						GameCanvas.instance.scene.menu.tradeList = ((byte)(GameCanvas.instance.scene.menu.tradeList - GameCanvas.instance.scene.menu.listX));
					}
					else
					{
						GameCanvas.instance.scene.menu.tradeList = 0;
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 6)
			{
				if (GameData.skillNames != null)
				{
					if (GameCanvas.instance.scene.menu.tradeList + GameCanvas.instance.scene.menu.listX <= GameData.skillNames.length - 1)
					{
						GameCanvas.instance.scene.menu.tradeList = ((byte)(GameCanvas.instance.scene.menu.tradeList + GameCanvas.instance.scene.menu.listX));
					}
					else
					{
						GameCanvas.instance.scene.menu.tradeList = ((byte)(GameData.skillNames.length - 1));
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 2)
			{
				if (GameData.skillNames != null)
				{
					GameCanvas.instance.scene.menu.tradeList = ((byte)(GameCanvas.instance.scene.menu.tradeList - 1));
					if (GameCanvas.instance.scene.menu.tradeList < 0)
					{
						GameCanvas.instance.scene.menu.tradeList = ((byte)(GameData.skillNames.length - 1));
					}
				}
				GameUtils.offsetX = 0;
			}
			else if (key == 5)
			{
				if (GameData.skillNames != null)
				{
					GameCanvas.instance.scene.menu.tradeList = ((byte)(GameCanvas.instance.scene.menu.tradeList + 1));
					if (GameCanvas.instance.scene.menu.tradeList > GameData.skillNames.length - 1)
					{
						GameCanvas.instance.scene.menu.tradeList = 0;
					}
				}
				GameUtils.offsetX = 0;
			}
			break;

		case 1:
			if (key == KeyMapper.keySoftRight)
			{
				resetToMenu();
				GameCanvas.instance.scene.pending = false;
			}
			else if (key == 2)
			{
				GameCanvas.instance.scene.menu.prevCursor();
				GameCanvas.instance.scene.menu.overlayAction = 1;
				GameCanvas.instance.scene.menu.overlayMenu.setValue(GameCanvas.instance.scene.menu.overlayMenu.getValue(0) - 1);
			}
			else if (key == 5)
			{
				GameCanvas.instance.scene.menu.nextCursor();
				GameCanvas.instance.scene.menu.overlayAction = 2;
			}
			else if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				GameCanvas.instance.scene.menu.openSubMenu();
			}
			break;

		case 2:
			if (GameCanvas.instance.scene.menu.subState == 1)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					GameCanvas.instance.scene.menu.moveUp();
				}
				else if (key == KeyMapper.keySoftRight)
				{
					GameCanvas.instance.scene.menu.moveDown();
				}
				else if (key == 2)
				{
					if (GameCanvas.instance.scene.menu.partyIndex > 0)
					{
						GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex - 1));
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
				}
				else if (key == 5)
				{
					if (GameCanvas.instance.scene.menu.partyIndex < GameCanvas.instance.scene.menu.party.length - 1)
					{
						GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex + 1));
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
				}
			}
			break;

		case 3:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.partyIndex].stats[3] <= 0)
				{
					GameCanvas.instance.scene.showMessage("无法行动");
				}
				else
				{
					GameCanvas.instance.scene.menu.moveUp();
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
			}
			else if (key == 1)
			{
				if (GameCanvas.instance.scene.menu.partyIndex > 0)
				{
					GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex - 1));
				}
				else
				{
					GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.party.length - 1));
				}
			}
			else if (key == 6)
			{
				if (GameCanvas.instance.scene.menu.partyIndex < GameCanvas.instance.scene.menu.party.length - 1)
				{
					GameCanvas.instance.scene.menu.partyIndex = ((byte)(GameCanvas.instance.scene.menu.partyIndex + 1));
				}
				else
				{
					GameCanvas.instance.scene.menu.partyIndex = 0;
				}
			}
			break;

		case 4:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameCanvas.instance.scene.menu.usableItems != null)
				{
					if (GameData.skillMpCosts[(GameCanvas.instance.scene.menu.usableItems[GameCanvas.instance.scene.menu.selectedItem] - 1)] != 1)
					{
						GameCanvas.instance.scene.menu.selectedIndex = 40;
						GameCanvas.instance.scene.menu.message = "平时不能使用";
						GameCanvas.instance.scene.menu.messageVisible = true;
					}
					else if (GameCanvas.instance.scene.menu.party[GameCanvas.instance.scene.menu.partyIndex].stats[5] < GameData.skillRanges[(GameCanvas.instance.scene.menu.usableItems[GameCanvas.instance.scene.menu.selectedItem] - 1)])
					{
						GameCanvas.instance.scene.showMessage("MP不足");
					}
					else
					{
						if (GameData.skillDamages[(GameCanvas.instance.scene.menu.usableItems[GameCanvas.instance.scene.menu.selectedItem] - 1)] == 1)
						{
							GameCanvas.instance.scene.menu.targets = new byte[]
							{
								0
							};
						}
						else
						{
							GameCanvas.instance.scene.menu.targets = new byte[GameCanvas.instance.scene.menu.party.length];
							for (i1 = 0; i1 < GameCanvas.instance.scene.menu.targets.length; i1++)
							{
								GameCanvas.instance.scene.menu.targets[i1] = ((byte)i1);
							}
						}
						GameCanvas.instance.scene.menu.moveUp();
					}
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.selectedIndex = 0;
				GameCanvas.instance.scene.menu.moveDown();
			}
			else if (key == 1)
			{
				if (GameCanvas.instance.scene.menu.usableItems != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem > 0)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem - 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 6)
			{
				if (GameCanvas.instance.scene.menu.usableItems != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem < GameCanvas.instance.scene.menu.usableItems.length - 1)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem + 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.usableItems.length - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 2)
			{
				if (GameCanvas.instance.scene.menu.usableItems != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem <= 0)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.usableItems.length - 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 5)
			{
				if (GameCanvas.instance.scene.menu.usableItems != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem >= GameCanvas.instance.scene.menu.usableItems.length - 1)
					{
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem + 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			break;

		case 9:
			if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameMenu.aboutMode == 3)
				{
					String[] records = RecordStore.listRecordStores();
					byte b = 0;
					i = 0;
					while ((records != null) && (i < records.length))
					{
						if (records[i].equals(GameData.slotFileNames[GameCanvas.instance.scene.menu.saveSlot]))
						{
							b = 1;
						}
						i++;
					}
					if (b != 0)
					{
						GameCanvas.instance.scene.menu.overwriteChoice = 0;
						GameMenu.aboutMode = 6;
					}
					else
					{
						GameData.save(GameData.slotFileNames[GameCanvas.instance.scene.menu.saveSlot]);
						GameCanvas.instance.scene.menu.saveIconTimer = 8;
						GameCanvas.instance.scene.menu.showSaveIcon = true;
					}
				}
				else if (GameMenu.aboutMode == 6)
				{
					if (GameCanvas.instance.scene.menu.overwriteChoice == 0)
					{
						GameData.save(GameData.slotFileNames[GameCanvas.instance.scene.menu.saveSlot]);
						GameCanvas.instance.scene.menu.saveIconTimer = 8;
						GameCanvas.instance.scene.menu.showSaveIcon = true;
						GameMenu.aboutMode = 3;
					}
					else if (GameCanvas.instance.scene.menu.overwriteChoice == 1)
					{
						GameMenu.aboutMode = 0;
					}
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("储存进度"))
				{
					GameMenu.aboutMode = 3;
					GameCanvas.instance.scene.menu.saveSlot = 0;
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("音乐开关"))
				{
					GameMIDlet.instance.musicEnabled = !GameMIDlet.instance.musicEnabled;
					if (GameMIDlet.instance.musicEnabled)
					{
						GameCanvas.instance.scene.playMusic();
					}
					else
					{
						GameCanvas.instance.scene.stopMusic();
					}
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("贴示开关"))
				{
					GameMIDlet.instance.gameCanvas.scene.showSaveIcon = !GameMIDlet.instance.gameCanvas.scene.showSaveIcon;
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("制作人员"))
				{
					GameMenu.aboutMode = 1;
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("版本说明"))
				{
					GameMenu.aboutMode = 2;
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("游戏帮助"))
				{
					String text = GameUtils.readResourceText("/txt/about.txt");
					GameCanvas.instance.scene.menu.label = GameUtils.between(text, "help:", "helpEnd");
					GameCanvas.instance.scene.menu.helpLines = GameUtils.splitAndWrap(GameCanvas.instance.scene.menu.label, "\r\n", GameData.stepCounter - 10);
					GameCanvas.instance.scene.menu.label = null;
					Image arrow = GameUtils.loadImage("/sys/arrow.ps");
					GameCanvas.instance.scene.menu.scrollArrows = new Image[2];
					for (int i3 = 0; i3 < 2; i3++)
					{
						GameCanvas.instance.scene.menu.scrollArrows[i3] = Image.createImage(arrow, i3 * (arrow.getWidth() / 3), 0, arrow.getWidth() / 3, arrow.getHeight(), 0);
					}
					GameMenu.aboutMode = 4;
				}
				else if (GameCanvas.instance.scene.menu.menuItems[GameCanvas.instance.scene.menu.menuCursor].equals("返回主菜单"))
				{
					GameMenu.aboutMode = 7;
				}
			}
			else if (key == KeyMapper.keySoftRight)
			{
				if ((GameMenu.aboutMode == 1) || (GameMenu.aboutMode == 2) || (GameMenu.aboutMode == 3) || (GameMenu.aboutMode == 4) || (GameMenu.aboutMode == 6))
				{
					GameMenu.aboutMode = 0;
				}
				else
				{
					GameCanvas.instance.scene.menu.moveDown();
				}
			}
			else if (key == 1)
			{
				if (GameMenu.aboutMode == 3)
				{
					if (GameCanvas.instance.scene.menu.saveSlot > 0)
					{
						GameCanvas.instance.scene.menu.saveSlot = ((byte)(GameCanvas.instance.scene.menu.saveSlot - 1));
					}
				}
				else if (GameMenu.aboutMode == 4)
				{
				}
				else if (GameCanvas.instance.scene.menu.menuCursor > 0)
				{
					GameCanvas.instance.scene.menu.menuCursor = ((byte)(GameCanvas.instance.scene.menu.menuCursor - 1));
				}
				else
				{
					GameCanvas.instance.scene.menu.menuCursor = ((byte)(GameCanvas.instance.scene.menu.menuItems.length - 1));
				}
			}
			else if (key == 6)
			{
				if (GameMenu.aboutMode == 3)
				{
					if (GameCanvas.instance.scene.menu.saveSlot < GameData.slotFileNames.length - 1)
					{
						GameCanvas.instance.scene.menu.saveSlot = ((byte)(GameCanvas.instance.scene.menu.saveSlot + 1));
					}
				}
				else if (GameMenu.aboutMode == 4)
				{
				}
				else if (GameCanvas.instance.scene.menu.menuCursor < GameCanvas.instance.scene.menu.menuItems.length - 1)
				{
					GameCanvas.instance.scene.menu.menuCursor = ((byte)(GameCanvas.instance.scene.menu.menuCursor + 1));
				}
				else
				{
					GameCanvas.instance.scene.menu.menuCursor = 0;
				}
			}
			else if (key == 2)
			{
				if (GameMenu.aboutMode == 6)
				{
					GameCanvas.instance.scene.menu.overwriteChoice = 0;
				}
			}
			else if ((key == 5) && (GameMenu.aboutMode == 6))
			{
				GameCanvas.instance.scene.menu.overwriteChoice = 1;
			}
			break;

		case 12:
			if (key == 8)
			{
				GameCanvas.instance.scene.menu.moveUp();
			}
			else if (key == KeyMapper.keySoftRight)
			{
				resetToMenu();
				GameCanvas.instance.scene.pending = false;
			}
			else if (key == 1)
			{
				if (GameCanvas.instance.scene.menu.charIndex > 0)
				{
					GameCanvas.instance.scene.menu.charIndex = ((byte)(GameCanvas.instance.scene.menu.charIndex - 1));
				}
			}
			else if (key == 6)
			{
				if ((GameCanvas.instance.scene.menu.skillList != null) && (GameCanvas.instance.scene.menu.charIndex < GameCanvas.instance.scene.menu.skillList.length - 1))
				{
					GameCanvas.instance.scene.menu.charIndex = ((byte)(GameCanvas.instance.scene.menu.charIndex + 1));
				}
			}
			break;

		case 11:
			if (GameCanvas.instance.scene.menu.confirmState == 0)
			{
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					GameCanvas.instance.scene.menu.tradeMode = false;
					if (GameCanvas.instance.scene.menu.shopCursor == null)
					{
						return;
					}
					if (GameCanvas.instance.scene.menu.tradeCursor * GameCanvas.instance.scene.menu.shopCursor[GameCanvas.instance.scene.menu.equipCursor][1] > 0)
					{
						GameCanvas.instance.scene.menu.confirmState = 1;
					}
				}
				else if (key == KeyMapper.keySoftRight)
				{
					GameCanvas.instance.scene.menu.tradeMode = false;
					resetToMenu();
					GameCanvas.instance.scene.pending = false;
				}
				else if (key == 1)
				{
					GameCanvas.instance.scene.menu.tradeMode = false;
					if (GameCanvas.instance.scene.menu.shopCursor == null)
					{
						return;
					}
					if (GameCanvas.instance.scene.menu.equipCursor > 0)
					{
						GameCanvas.instance.scene.menu.equipCursor = ((byte)(GameCanvas.instance.scene.menu.equipCursor - 1));
						GameCanvas.instance.scene.menu.tradeCursor = 0;
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 6)
				{
					GameCanvas.instance.scene.menu.tradeMode = false;
					if (GameCanvas.instance.scene.menu.shopCursor == null)
					{
						return;
					}
					if (GameCanvas.instance.scene.menu.equipCursor < GameCanvas.instance.scene.menu.shopCursor.length - 1)
					{
						GameCanvas.instance.scene.menu.equipCursor = ((byte)(GameCanvas.instance.scene.menu.equipCursor + 1));
						GameCanvas.instance.scene.menu.tradeCursor = 0;
					}
					GameUtils.offsetX = 0;
				}
				else if (key == 2)
				{
					GameCanvas.instance.scene.menu.tradeMode = false;
					if (GameCanvas.instance.scene.menu.shopCursor == null)
					{
						return;
					}
					if (GameCanvas.instance.scene.menu.tradeCursor > 0)
					{
						GameCanvas.instance.scene.menu.tradeCursor = ((byte)(GameCanvas.instance.scene.menu.tradeCursor - 1));
					}
				}
				else if (key == 5)
				{
					if (GameCanvas.instance.scene.menu.shopCursor == null)
					{
						return;
					}
					if (GameCanvas.instance.scene.menu.tradeStock == 1)
					{
						GameCanvas.instance.scene.menu.tradeMode = true;
						if ((GameCanvas.instance.scene.menu.tradeCursor + 1) * GameCanvas.instance.scene.menu.shopCursor[GameCanvas.instance.scene.menu.equipCursor][1] <= GameData.money)
						{
							if (GameCanvas.instance.scene.menu.tradeCursor <= 8)
							{
								GameCanvas.instance.scene.menu.tradeCursor = ((byte)(GameCanvas.instance.scene.menu.tradeCursor + 1));
							}
						}
					}
					else if (GameCanvas.instance.scene.menu.tradeStock == 3)
					{
						GameCanvas.instance.scene.menu.tradeMode = true;
						if ((GameCanvas.instance.scene.menu.tradeCursor + 1) * GameCanvas.instance.scene.menu.shopCursor[GameCanvas.instance.scene.menu.equipCursor][1] <= GameData.money)
						{
							if (GameCanvas.instance.scene.menu.tradeCursor <= 8)
							{
								GameCanvas.instance.scene.menu.tradeCursor = ((byte)(GameCanvas.instance.scene.menu.tradeCursor + 1));
							}
						}
					}
					else if ((GameCanvas.instance.scene.menu.tradeStock == 2) || (GameCanvas.instance.scene.menu.tradeStock == 4))
					{
						if ((GameCanvas.instance.scene.menu.tradeCursor < GameCanvas.instance.scene.menu.tradeCount[GameCanvas.instance.scene.menu.equipCursor]) && (GameCanvas.instance.scene.menu.tradeCursor <= 8))
						{
							GameCanvas.instance.scene.menu.tradeCursor = ((byte)(GameCanvas.instance.scene.menu.tradeCursor + 1));
						}
					}
				}
			}
			else if (GameCanvas.instance.scene.menu.confirmState == 1)
			{
				if (GameCanvas.instance.scene.menu.shopCursor == null)
				{
					return;
				}
				if ((key == 8) || (key == KeyMapper.keySoftLeft))
				{
					if (GameCanvas.instance.scene.menu.confirmChoice == 1)
					{
						if ((GameCanvas.instance.scene.menu.tradeStock == 1) || (GameCanvas.instance.scene.menu.tradeStock == 3))
						{
							GameCanvas.instance.scene.menu.buyItem();
						}
						else if ((GameCanvas.instance.scene.menu.tradeStock == 2) || (GameCanvas.instance.scene.menu.tradeStock == 4))
						{
							GameCanvas.instance.scene.menu.sellItem();
						}
						GameCanvas.instance.scene.menu.confirmState = 0;
						GameCanvas.instance.scene.menu.confirmChoice = 0;
					}
					else
					{
						GameCanvas.instance.scene.menu.confirmState = 0;
					}
				}
				else if (key == KeyMapper.keySoftRight)
				{
					GameCanvas.instance.scene.menu.confirmState = 0;
				}
				else if (key == 2)
				{
					GameCanvas.instance.scene.menu.confirmChoice = 1;
				}
				else if (key == 5)
				{
					GameCanvas.instance.scene.menu.confirmChoice = 0;
				}
			}
			break;

		case 14:
			if (key == KeyMapper.keySoftRight)
			{
				GameCanvas.instance.scene.menu.moveDown();
			}
			else if ((key == 8) || (key == KeyMapper.keySoftLeft))
			{
				if (GameCanvas.instance.scene.menu.skillList == null)
				{
					return;
				}
			}
			else if (key == 1)
			{
				if (GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem - GameCanvas.instance.scene.menu.listColumns >= 0)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem - GameCanvas.instance.scene.menu.listColumns));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 6)
			{
				if (GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem + GameCanvas.instance.scene.menu.listColumns <= GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets.length - 1)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem + GameCanvas.instance.scene.menu.listColumns));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets.length - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 2)
			{
				if (GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem <= 0)
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets.length - 1));
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem - 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			else if (key == 5)
			{
				if (GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets != null)
				{
					if (GameCanvas.instance.scene.menu.selectedItem >= GameData.roleData[GameCanvas.instance.scene.menu.charIndex].targets.length - 1)
					{
						GameCanvas.instance.scene.menu.selectedItem = 0;
					}
					else
					{
						GameCanvas.instance.scene.menu.selectedItem = ((byte)(GameCanvas.instance.scene.menu.selectedItem + 1));
					}
					GameUtils.offsetX = 0;
				}
			}
			break;

		default:
			break;
		}
	}

	private static boolean resetToMenu()
	{
		GameCanvas.instance.scene.menu = null;
		GameData.roleData = null;
		System.gc();

		GameCanvas.instance.scene.reset();
		GameCanvas.instance.cursorBlink = 0;
		GameCanvas.instance.pressCount = 0;
		ScreenRegions.setMode(1);
		System.gc();
		GameCanvas.instance.scene.sceneState = 1;

		return true;
	}

	public static void handlePointer(int screenX, int screenY)
	{
		if ((GameCanvas.instance.scene.sceneType != 2) || (GameCanvas.instance.scene.sceneState != 3))
		{
			return;
		}
		ActionEntry entry = ScreenRegions.findEntryAt(screenX, screenY);
		if (entry != null)
		{
			if (entry.kind == 3)
			{
				GameCanvas.instance.scene.menu = null;
				GameCanvas.instance.scene.clearEntries();
				GameCanvas.instance.scene.addEntry();
				GameCanvas.instance.cursorBlink = 0;
				GameCanvas.instance.pressCount = 0;
				GameCanvas.instance.scene.pending = false;
				GameCanvas.instance.scene.sceneState = 1;
				ScreenRegions.setMode(1);
			}
			else if (entry.kind == 2)
			{
				switch (GameCanvas.instance.scene.menu.state)
				{
				case 8:
					if (GameCanvas.instance.scene.menu.subState == 7)
					{
						GameCanvas.instance.scene.menu.subState = 6;
					}
					else
					{
						GameCanvas.instance.scene.menu.moveDown();
					}
					break;
				case 9:
					if ((GameMenu.aboutMode == 1) || (GameMenu.aboutMode == 2) || (GameMenu.aboutMode == 3))
					{
						GameMenu.aboutMode = 0;
					}
					else
					{
						GameCanvas.instance.scene.menu.moveDown();
					}
					break;
				default:
					GameCanvas.instance.scene.menu.moveDown();
				}
			}
		}
	}
}
