package game;

// The map's input: keys and pointer while the party walks (stage 2, mode neither menu nor battle).
final class SkillPanel {
    static void handleKey(int keyCode) {
    }

    static void handlePointer(int x, int y) {
    }
}
