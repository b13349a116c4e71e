/*
 * Keeps one AnimData per .ani path for the whole program. getAnim searches the static anims array
 * by name. On a miss it loads the file and the sheet from imageDir, then appends the new entry by
 * growing the array one slot.
 */
package game;

import level.AnimData;

public final class AnimCache {

    public static AnimData[] anims;

    public static AnimData getAnim(String path, String imageDir) {
        AnimData animData = null;
        boolean state = false;
        for (int i = 0; anims != null && i < anims.length; ++i) {
            if (!anims[i].name.equals(path)) {
                continue;
            }
            animData = anims[i];
            state = true;
            break;
        }
        // A hit returns the cached entry even when imageDir differs from the one given on the
        // first call for that path.
        if (state) {
            return animData;
        }
        animData = new AnimData();
        animData.load(path);
        animData.setResourcePath(imageDir);
        if (GameMIDlet.instance.cutSpLibImg) {
            animData.play();
        }
        if (anims == null) {
            anims = new AnimData[1];
        } else {
            AnimData[] temp = new AnimData[anims.length + 1];
            System.arraycopy(anims, 0, temp, 0, anims.length);
            anims = temp;
        }
        anims[anims.length - 1] = animData;
        return animData;
    }
}
