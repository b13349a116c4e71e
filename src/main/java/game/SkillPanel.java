package game;

import app.ui.ActionEntry;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;

// The map's input: keys and pointer while the party walks (stage 2, mode neither menu nor battle).
// The arrows are read each frame from the held keys (Battle.walk); the left soft key opens the menu.
final class SkillPanel {
    static void handleKey(int keyCode) {
        if (KeyMapper.mapKey(keyCode) == KeyMapper.keySoftLeft) {
            openMenu();
        }
    }

    static void handlePointer(int x, int y) {
        ActionEntry entry = ScreenRegions.findEntryAt(x, y);
        if (entry != null && entry.kind == 1) {
            openMenu();
        }
    }

    private static void openMenu() {
        Battle world = MainCanvas.instance.battle;
        GameData.party[0].setFrame(0);
        world.menu = new GameMenu();
        world.menu.party = GameData.party;
        world.menu.visible = true;
        world.menu.initLayout();
        world.mode = 3;
    }
}
