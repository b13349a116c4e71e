package game;

import level.AnimData;

public final class DialogCache {

    public static AnimData[] dialogs;

    public static AnimData getDialog(String path, String name) {
        AnimData animData = null;
        boolean state = false;
        for (int i = 0; dialogs != null && i < dialogs.length; ++i) {
            if (!dialogs[i].name.equals(path)) {
                continue;
            }
            animData = dialogs[i];
            state = true;
            break;
        }
        if (state) {
            return animData;
        }
        animData = new AnimData();
        animData.load(path);
        animData.setResourcePath(name);
        if (GameMIDlet.instance.cutSpLibImg) {
            animData.play();
        }
        if (dialogs == null) {
            dialogs = new AnimData[1];
        } else {
            AnimData[] temp = new AnimData[dialogs.length + 1];
            System.arraycopy(dialogs, 0, temp, 0, dialogs.length);
            dialogs = temp;
        }
        dialogs[dialogs.length - 1] = animData;
        return animData;
    }
}
