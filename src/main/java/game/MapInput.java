/*
 * Routes map-mode keys and taps. An open MessageBox takes every key; otherwise the left soft key
 * or a tap on a menu region opens the main menu, and fire starts a talk. Each menu is built fresh
 * by newMenu, which replaces Battle.menu and stills the leader. Setting Battle.mode to 3 then
 * hands rendering to that menu. An NPC's action comes from its scene row, found by matching the
 * box's host against Battle.npcs, so npcs and npcRows must stay index-aligned.
 */
package game;

import app.ui.ActionEntry;
import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;

// The map's input: keys and pointer while the party walks (stage 2, mode neither menu nor battle).
// The arrows are read each frame from the held keys (Battle.walk); the left soft key opens the menu.
// Fire talks to the NPC the leader faces: its lines (role.txt roleTalk<id>) in the MessageBox, paged with fire,
// then its action (scene.txt npc row roleId,x,y,action,...): 1 shop (shop id), 2 role roster (role ids),
// 3 skill list, 4 battle (enemy ids; role.txt roleWin<id>/roleLose<id> lines); 0 talks only.
final class MapInput {
    static void handleKey(int keyCode) {
        int key = KeyMapper.mapKey(keyCode);
        // The open box is checked first, so neither the soft key nor fire reaches the menu or a
        // new talk while lines are showing.
        if (MainCanvas.instance.battle.messageBox != null) {
            handleMessage(key);
        } else if (key == KeyMapper.keySoftLeft) {
            openMenu();
        } else if (key == 8) {
            talk();
        }
    }

    static void handlePointer(int x, int y) {
        ActionEntry entry = ScreenRegions.findEntryAt(x, y);
        // Only a region of kind 1 opens the menu; any other tap, or a tap outside every region,
        // does nothing.
        if (entry != null && entry.kind == 1) {
            openMenu();
        }
    }

    private static void openMenu() {
        newMenu(1).initLayout();
        MainCanvas.instance.battle.mode = 3;
    }

    private static GameMenu newMenu(int state) {
        Battle world = MainCanvas.instance.battle;
        GameData.party[0].setFrame(0);
        world.menu = new GameMenu();
        world.menu.party = GameData.party;
        world.menu.visible = true;
        world.menu.state = (byte) state;
        return world.menu;
    }

    private static void talk() {
        Battle world = MainCanvas.instance.battle;
        // The first NPC in npcs order whose bounds meet the box in front of the leader is the one
        // talked to. If none meets it, fire does nothing.
        for (int i = 0; i < world.npcs.length; i++) {
            if (GameUtils.rectsIntersect(world.npcs[i].getBounds(), GameData.party[0].getFrontBox())) {
                GameData.party[0].setFrame(0);
                world.messageBox = new MessageBox();
                world.messageBox.host = world.npcs[i];
                world.messageBox.lines = GameUtils.extractLines(GameUtils.readResourceText("/txt/role.txt"), "roleTalk" + world.npcs[i].roleId + ":", "end", "=");
                world.messageBox.prepare();
                world.messageBox.visible = true;
                // messagePending stops the leader's walking and the NPCs' wandering until the box
                // closes.
                world.messagePending = true;
                return;
            }
        }
    }

    private static void handleMessage(int key) {
        MessageBox box = MainCanvas.instance.battle.messageBox;
        short[] row = npcRow(box.host);
        if (box.mode == MessageBox.MODE_CHOICE) {
            // The cursor stops at both ends of the choice list rather than wrapping.
            if (key == 1 && box.choiceIndex > 0) {
                box.choiceIndex--;
            } else if (key == 6 && box.choiceIndex < box.choices.length - 1) {
                box.choiceIndex++;
            } else if (key == 8) {
                GameMenu menu = newMenu(11);
                // tradeMode is the choice's position counted from 1; the third choice gives 3. The
                // shop id is the fifth value of the NPC's row.
                menu.tradeMode = (byte) (box.choiceIndex + 1);
                menu.shopId = (byte) row[4];
                menu.caption = box.choices[box.choiceIndex];
                // The box is closed before the menu lays out, so only the trade menu remains on
                // screen.
                closeMessage();
                menu.initLayout();
                menu.loadTradeList();
                MainCanvas.instance.battle.mode = 3;
            } else if (key == KeyMapper.keySoftRight) {
                closeMessage();
            }
        } else if (key == 8) {
            // Fire first finishes the current page, then moves to the next line. Only after the
            // last line does the NPC act: a shop opens its choice list inside the box, and every
            // other action closes the box first.
            if (!box.isAtEnd()) {
                box.advance();
            } else if (box.lineIndex < box.lines.length - 1) {
                box.nextMessage();
            } else if (row[3] == 1) {
                box.choices = new String[]{"购买道具", "出售道具", "购买装备", "出售装备"};
                box.choiceIndex = 0;
                box.mode = MessageBox.MODE_CHOICE;
            } else {
                closeMessage();
                act(box.host, row);
            }
        }
    }

    private static short[] npcRow(Actor npc) {
        Battle world = MainCanvas.instance.battle;
        for (int i = 0; i < world.npcs.length; i++) {
            if (world.npcs[i] == npc) {
                return world.npcRows[i];
            }
        }
        return null;
    }

    private static void closeMessage() {
        MainCanvas.instance.battle.messageBox.reset();
        MainCanvas.instance.battle.messageBox = null;
    }

    private static void act(Actor npc, short[] row) {
        Battle world = MainCanvas.instance.battle;
        if (row[3] == 2) {
            GameMenu menu = newMenu(12);
            // The roster takes every value after the action; a row {5,100,80,2,3,4} gives role ids
            // {3,4}, and one created role each in GameData.teamRolesData.
            menu.roleIds = new byte[row.length - 4];
            GameData.teamRolesData = new Actor[row.length - 4];
            for (int i = 0; i < menu.roleIds.length; i++) {
                menu.roleIds[i] = (byte) row[4 + i];
                GameData.teamRolesData[i] = GameData.createRole(row[4 + i]);
            }
            menu.caption = npc.label;
            menu.initLayout();
            world.mode = 3;
        } else if (row[3] == 3) {
            newMenu(16).initLayout();
            world.mode = 3;
        } else if (row[3] == 4) {
            // Enemy ids are every value after the action. The NPC's win and lose lines are stored
            // as sceneLines[0] and [1], and startBattle is given the ids, so the battle cannot be
            // fled.
            byte[] enemies = new byte[row.length - 4];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = (byte) row[4 + i];
            }
            String role = GameUtils.readResourceText("/txt/role.txt");
            world.pendingText = npc.label;
            world.sceneLines = new String[][]{GameUtils.extractLines(role, "roleWin" + npc.roleId + ":", "end", "="), GameUtils.extractLines(role, "roleLose" + npc.roleId + ":", "end", "=")};
            world.startBattle(enemies);
        }
    }
}
