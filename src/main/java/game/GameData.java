/*
 * Holds the game's shared mutable state in static fields (scene, party, inventory, owned
 * equipment, event flags and per-role records) together with lookup tables parsed lazily from text
 * resources under /txt. The loaders loadScene, loadSkills, loadEquips and loadItems fill parallel
 * arrays that are indexed by a one-based id minus one. createRole, initRole, createSkill and
 * createItem build runtime objects from those tables, so the matching loader must run first.
 * addMember and removeMember keep the leader's trail and updateFollowers in step. save writes the
 * state as one record store record of length-prefixed sections, and load reads the same sections
 * back in the same order.
 */
package game;

import app.ui.GameUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import level.AnimData;
import level.SavedRole;

public final class GameData {
    public static short recentRoleId = 0;
    public static short recentEnemyId = 0;
    public static byte phase = 1;
    public static String mapPath;
    public static byte battleWinReturnScene;
    public static byte sceneId;
    /**
     * Row of battleActorsData for the current scene, assigned by loadScene. It shares the array
     * with that cache rather than holding a copy.
     */
    public static byte[] sceneEnemies;
    public static byte sceneEnemyCount;
    public static String sceneMusic;
    public static String battleMap;
    public static boolean battleActorsDataLoaded;
    public static String battleBack;
    /**
     * Parsed once from scene.txt and then reused by every later loadScene call. Row index is the
     * scene number minus one.
     */
    private static byte[][] battleActorsData;
    private static byte[] battleNum;
    /**
     * Index 0 is the leader. The leader's trail positions every later member, and save takes the
     * leader's position for its saved-role record.
     */
    public static Actor[] party;
    public static byte[] recruitedIds;
    /**
     * Each row is {itemId, count}. A null field means an empty inventory, and removeItem sets it
     * back to null when the last stack is used up.
     */
    public static short[][] _itemsData;
    /**
     * Five buckets of owned equipment ids, indexed by the equip's one-based slot minus one. They
     * are kept parallel to _equipData by addEquip and load, and save writes them bucket by bucket.
     */
    public static byte[][] _equipActorsData;
    public static byte _pageRoleIndex;
    /**
     * Distance that computeFollowerGap divides by the step size to get followerGap.
     */
    private static byte followerDistance = 15;
    /**
     * Number of trail entries between consecutive followers. It is used as a multiplier in
     * updateFollowers.
     */
    public static byte followerGap = 0;
    public static int _money = 0;
    /**
     * Item objects parallel to _equipActorsData, one bucket per equipment slot.
     */
    public static Item[][] _equipData;
    public static Actor[] teamRolesData;
    public static String[] role_skillNames;
    public static byte[] role_skillFileIds;
    public static byte[] role_battleSkillsData;
    public static byte[] role_skillTypes;
    public static byte[] role_skillRanges;
    public static short[] role_skillDamages;
    public static String[] role_skillNotes;
    public static short[] role_skillMps;
    public static byte[] role_skillDirections;
    public static byte[] role_mapSkillsData;
    public static String[] role_equipNames;
    public static byte[] role_equipSlots;
    public static byte[] role_equipTypesData;
    public static String[] role_equipNotes;
    /**
     * Each row is used directly as Item.effect: element 0 selects the stat kind read by the
     * get*Bonus methods, and element 1 is the amount.
     */
    public static short[][] role_equipValues;
    public static int[] role_equipBuyMoneys;
    public static int[] role_equipSellMoneys;
    public static byte[] actionScriptData;
    public static byte[] role_RNIMrsIds;
    public static byte[] eventIds;
    public static short[] eventValues;
    public static byte[] _keyItemsData;
    private static short[] leaveLevelIds;
    public static String[] fadeInTextArr;
    private static short[] levelRecords;
    public static short[] eventFlags;
    public static short[] _bookPages;
    public static String[] role_typeNames;
    public static String[] role_typeFaces;
    public static String[][] role_typeResources;
    /**
     * Per-role snapshots of stats, skills, equipment and position. initRole reuses them, and save
     * and load persist them.
     */
    private static SavedRole[] _savedRoles;
    public static boolean isCustomSave;
    public static String customSaveFileName = null;
    public static String loadFileName = null;
    public static String newliveFileName = null;
    public static int newliveType = 100;
    public static int newliveAni = 100;
    public static int newliveFrame = 100;
    public static String[] itemNames;
    public static byte[] itemTypes;
    public static byte[] itemTargets;
    public static byte[] itemRanges;
    private static byte[] itemRunOut;
    public static byte[] battleItems;
    public static String[] itemNotes;
    public static String itemDefaultAni;
    public static short[] itemBuyPrices;
    public static short[] itemSellPrices;
    public static boolean useTouchScreen;
    public static boolean useLRImg;

    /**
     * Record store name of the main save. load sets isCustomSave for any other name.
     */
    public static String SAVE_BOOK_FILE = "TaleOfWind3Win";
    public static boolean _isBookHas = false;
    public static String[] saveFileName = {"TaleOfWind3_1", "TaleOfWind3_2",};
    static byte selectedSlot;
    public static byte[] slotStates = {-1, -1};

    public static short stepCounter;
    public static short elapsedTicks;
    public static byte defaultSceneId;
    public static String battleMusic;
    public static String victoryMusic;
    public static String defeatMusic;
    public static int battleVolume;
    public static int victoryVolume;
    public static int defeatVolume;
    public static String music;
    public static boolean musicLoop;
    public static boolean quitToTitle;
    public static boolean gameOver;
    public static byte[] extraBytes;
    public static byte mapIndex;
    public static boolean gameWon;

    public static boolean isDebug = false;
    public static boolean isRuler = false;

    /**
     * Returns false when the scene has no map path for the current phase or when any parse step
     * throws. Fields assigned before a failure keep their new values.
     */
    public static boolean loadScene(final int index) {
        try {
            // These are cleared first, so a failed lookup leaves mapPath and sceneEnemies null
            // instead of holding the previous scene's values.
            GameData.mapPath = null;
            GameData.sceneEnemies = null;
            final String s = GameUtils.readResourceText("/txt/scene.txt");
            // Only the text between "scene<index>File" and "scene<index>FileEnd" is searched for
            // the map path and fade-in lines. For example, index 3 uses the block between
            // scene3File and scene3FileEnd.
            final String sceneText = GameUtils.between(s, "scene" + index + "File", "scene" + index + "FileEnd");
            // A path for the current phase wins over the shared one. With phase 2, the key
            // "phase2" is tried first and "phaseAll" only when that is absent.
            if ((GameData.mapPath = GameUtils.getValue(sceneText, "phase" + GameData.phase)) == null) {
                GameData.mapPath = GameUtils.getValue(sceneText, "phaseAll");
            }
            if (GameData.mapPath == null) {
                return false;
            }
            GameData.fadeInTextArr = GameUtils.extractLines(sceneText, "fadeInText:", "end", "=");
            // The enemy table and count table are parsed from the whole file only on first use.
            // Every scene after that indexes the cached rows with index - 1, so index is
            // one-based.
            if (GameData.battleActorsData == null) {
                GameData.battleActorsData = GameUtils.extractByteRows(s, "sceneEnemy:", "end", "=");
            }
            GameData.sceneEnemies = GameData.battleActorsData[index - 1];
            if (GameData.battleNum == null) {
                GameData.battleNum = GameUtils.extractBytes(s, "sceneEnemyCount:", "end", "=");
            }
            GameData.sceneEnemyCount = GameData.battleNum[index - 1];
            // Music and battle background are re-parsed from the full text on every call. An index
            // past the end of these lists throws, and the catch below turns that into false.
            GameData.sceneMusic = GameUtils.extractLines(s, "music:", "end", "=")[index - 1];
            GameData.battleBack = GameUtils.extractLines(s, "battleBack:", "end", "=")[index - 1];
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The whole block is guarded by the null test on role_skillNames, so the tables are parsed
     * once. All the arrays are parallel and indexed by skill id minus one.
     */
    public static void loadSkills() {
        if (GameData.role_skillNames == null) {
            final String s = GameUtils.readResourceText("/txt/skill.txt");
            GameData.role_skillNames = GameUtils.extractLines(s, "skillName:", "end", "=");
            GameData.role_skillFileIds = GameUtils.extractBytes(s, "skillFile:", "end", "=");
            GameData.role_skillTypes = GameUtils.extractBytes(s, "skillType:", "end", "=");
            GameData.role_battleSkillsData = GameUtils.extractBytes(s, "battleSkill:", "end", "=");
            GameData.role_skillRanges = GameUtils.extractBytes(s, "skillRange:", "end", "=");
            GameData.role_skillDamages = GameUtils.extractShorts(s, "skillDamage:", "end", "=");
            GameData.role_skillNotes = GameUtils.extractLines(s, "skillNote:", "end", "=");
            GameData.role_skillMps = GameUtils.extractShorts(s, "skillMP:", "end", "=");
            GameData.role_skillDirections = GameUtils.extractBytes(s, "skillDirection:", "end", "=");
            GameData.role_mapSkillsData = GameUtils.extractBytes(s, "mapSkill:", "end", "=");

            // Requests collection after parsing, so the large source string and temporary pieces
            // can be reclaimed.
            System.gc();
        }
    }

    /**
     * Parses the equipment tables once. createItem, loadRoleEquips and load index these tables
     * with equip id minus one, so they need this to have run.
     */
    public static void loadEquips() {
        if (GameData.role_equipNames == null) {
            final String s = GameUtils.readResourceText("/txt/equip.txt");
            // The name section is parsed twice. With both "=" and "," as separators it yields the
            // names, and with "," alone the next line takes the number after the comma as each
            // equip's slot.
            GameData.role_equipNames = GameUtils.extractLines(s, "equipName:", "end", "=", ",");
            GameData.role_equipSlots = GameUtils.extractBytes(s, "equipName:", "end", ",");
            GameData.role_equipTypesData = GameUtils.extractBytes(s, "equipType:", "end", "=");
            GameData.role_equipNotes = GameUtils.extractLines(s, "equipEffectNote:", "end", "=");
            GameData.role_equipValues = GameUtils.extractShortRows(s, "equipEffect:", "end", "=");
            GameData.role_equipBuyMoneys = GameUtils.extractInts(s, "equipBuyPrice:", "end", "=");
            GameData.role_equipSellMoneys = GameUtils.extractInts(s, "equipSellPrice:", "end", "=");
        }
    }

    /**
     * Adds n2 of item n to the first stack whose id matches; otherwise it appends a new {n, n2}
     * row. For example, {{3,2}} with addItem(3,5) becomes {{3,7}}, and a later addItem(4,1) gives
     * {{3,7},{4,1}}. Both values are narrowed to short.
     */
    public static void addItem(final int n, final int n2) {
        if (GameData._itemsData == null) {
            (GameData._itemsData = new short[1][2])[0][0] = (short) n;
            GameData._itemsData[0][1] = (short) n2;
            return;
        }
        boolean b = false;
        for (int i = 0; GameData._itemsData != null && i < GameData._itemsData.length; ++i) {
            if (GameData._itemsData[i][0] == n) {
                final short[] array = GameData._itemsData[i];
                array[1] = (short) (array[1] + n2);
                b = true;
                break;
            }
        }
        if (!b) {
            final short[][] itemsData = new short[GameData._itemsData.length + 1][2];
            System.arraycopy(GameData._itemsData, 0, itemsData, 0, GameData._itemsData.length);
            itemsData[itemsData.length - 1][0] = (short) n;
            itemsData[itemsData.length - 1][1] = (short) n2;
            GameData._itemsData = itemsData;
        }
    }

    /**
     * Skips skills the actor already has. The id is appended before the Skill object so that
     * skillIds and skills stay parallel. createSkill reads the skill tables, so loadSkills must
     * have run.
     */
    public static void addSkill(final Actor actor, final int n) {
        if (!GameUtils.containsByte(actor.skillIds, n)) {
            actor.skillIds = GameUtils.appendByte(actor.skillIds, n);
            GameData.appendSkill(actor, GameData.createSkill(n));
        }
    }

    /**
     * Grows the array by one per call by copying, and places the new skill last.
     */
    public static void appendSkill(final Actor actor, final Skill skill) {
        if (actor.skills == null) {
            actor.skills = new Skill[1];
        } else {
            final Skill[] skills = new Skill[actor.skills.length + 1];
            System.arraycopy(actor.skills, 0, skills, 0, actor.skills.length);
            actor.skills = skills;
        }
        actor.skills[actor.skills.length - 1] = skill;
    }

    /**
     * Takes i units of item n from matching stacks in order until i reaches zero. For example,
     * with {5,2},{5,4} and removeItem(5,3), the first stack drops to 0 and leaves i=1, then the
     * second becomes 3. A shortfall empties every matching stack and does not report an error.
     */
    public static void removeItem(final int n, int i) {
        if (GameData._itemsData == null) {
            return;
        }
        for (int j = 0; i > 0 && j < GameData._itemsData.length; ++j) {
            if (GameData._itemsData[j][0] == n) {
                if (GameData._itemsData[j][1] >= i) {
                    final short[] array = GameData._itemsData[j];
                    array[1] = (short) (array[1] - i);
                    i = 0;
                } else {
                    i -= GameData._itemsData[j][1];
                    GameData._itemsData[j][1] = 0;
                }
            }
        }
        // drop emptied stacks; the list becomes null once its last entry is removed
        for (int j = GameData._itemsData.length - 1; j >= 0; --j) {
            // Walking from the end means removing row j never shifts a row that has not been
            // checked yet.
            if (GameData._itemsData[j][1] <= 0) {
                final short[][] items = GameData._itemsData;
                final short[][] shrunk;
                if (items != null && items.length != 1) {
                    // Shifts the later rows left over j, then copies all but the now-duplicated
                    // last row into a shorter array.
                    for (int k = j; k < items.length - 1; ++k) {
                        items[k] = items[k + 1];
                    }
                    shrunk = new short[items.length - 1][];
                    System.arraycopy(items, 0, shrunk, 0, items.length - 1);
                } else {
                    shrunk = null;
                }
                GameData._itemsData = shrunk;
            }
        }
    }

    /**
     * Re-reads equip.txt on each call to find item n's one-based slot, then appends the id and a
     * new Item to that slot's bucket. For example, if equip n lists slot 2, both go into bucket 1.
     * The five buckets are created lazily.
     */
    public static void addEquip(final int n) {
        final int[] ints = GameUtils.extractInts(GameUtils.readResourceText("/txt/equip.txt"), "equipName:", "end", ",");
        if (GameData._equipActorsData == null) {
            GameData._equipActorsData = new byte[5][];
        }
        GameData._equipActorsData[ints[n - 1] - 1] = GameUtils.appendByte(GameData._equipActorsData[ints[n - 1] - 1], (byte) n);
        if (GameData._equipData == null) {
            GameData._equipData = new Item[5][];
        }
        // createItem takes names and effects from the equipment tables, so loadEquips must have
        // run before this.
        GameData._equipData[ints[n - 1] - 1] = GameUtils.appendSlot(GameData._equipData[ints[n - 1] - 1], GameData.createItem((byte) n));
    }

    /**
     * Compares by object identity, not by roleId, so an equal but different instance is not
     * treated as a member.
     */
    public static boolean isInParty(final level.Actor object) {
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (object == GameData.party[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds n to current HP (stats[3]) and clamps it at max HP (stats[4]).
     */
    private static void healHp(final Actor actor, final int n) {
        actor.stats[3] += n;
        if (actor.stats[3] > actor.stats[4]) {
            actor.stats[3] = actor.stats[4];
        }
    }

    /**
     * Parses the item tables once, guarded by itemNames. All the arrays are indexed by item id
     * minus one.
     */
    public static void loadItems() {
        if (GameData.itemNames == null) {
            final String s = GameUtils.readResourceText("/txt/item.txt");
            GameData.itemNames = GameUtils.extractLines(s, "itemName:", "end", "=");
            GameData.itemTypes = GameUtils.extractBytes(s, "itemType:", "end", "=");
            GameData.itemTargets = GameUtils.extractBytes(s, "itemTarget:", "end", "=");
            GameData.battleItems = GameUtils.extractBytes(s, "battleItem:", "end", "=");
            GameData.itemRunOut = GameUtils.extractBytes(s, "itemRunOut:", "end", "=");
            GameData.itemRanges = GameUtils.extractBytes(s, "itemRange:", "end", "=");
            GameData.itemNotes = GameUtils.extractLines(s, "itemNote:", "end", "=");
            GameData.itemDefaultAni = GameUtils.between(s, "itemDefaultAni:", "itemDefaultAniEnd");
            GameData.itemBuyPrices = GameUtils.extractShorts(s, "itemBuyPrice:", "end", "=");
            GameData.itemSellPrices = GameUtils.extractShorts(s, "itemSellPrice:", "end", "=");
        }
    }

    // roleDatas[3]/[4] are current/max HP, roleDatas[5]/[6] current/max MP
    public static void useItem(final Actor[] array, final int n) {
        final int tempObjTotal = GameData.getItemCount(n);
        if (tempObjTotal > 0) {
            GameData.loadItems();
            if (GameData.itemNames[n - 1].equals("\u6b62\u8840\u8349")) {
                if (array[0].stats[3] > 0) {
                    if (array[0].stats[3] + 100 > array[0].stats[4]) {
                        array[0].stats[3] = array[0].stats[4];
                    } else {
                        array[0].stats[3] += 100;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u6b62\u8840\u4e38")) {
                if (array[0].stats[3] > 0) {
                    if (array[0].stats[3] + 200 > array[0].stats[4]) {
                        array[0].stats[3] = array[0].stats[4];
                    } else {
                        array[0].stats[3] += 200;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u901a\u8109\u4e39")) {
                if (array[0].stats[3] > 0) {
                    GameData.healHp(array[0], array[0].stats[4]);
                }
            } else if (GameData.itemNames[n - 1].equals("\u5b9a\u5143\u8349")) {
                if (array[0].stats[3] > 0) {
                    if (array[0].stats[5] + 100 > array[0].stats[6]) {
                        array[0].stats[5] = array[0].stats[6];
                    } else {
                        array[0].stats[5] += 100;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u5b9a\u5143\u4e38")) {
                if (array[0].stats[3] > 0) {
                    if (array[0].stats[5] + 200 > array[0].stats[6]) {
                        array[0].stats[5] = array[0].stats[6];
                    } else {
                        array[0].stats[5] += 200;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u901a\u7b4b\u4e39")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[5] = array[0].stats[6];
                }
            } else if (GameData.itemNames[n - 1].equals("\u632f\u795e\u4e38")) {
                if (array[0].stats[3] > 0) {
                    if (array[0].stats[3] + 150 > array[0].stats[4]) {
                        array[0].stats[3] = array[0].stats[4];
                    } else {
                        GameData.healHp(array[0], 150);
                    }
                    if (array[0].stats[5] + 150 > array[0].stats[6]) {
                        array[0].stats[5] = array[0].stats[6];
                    } else {
                        array[0].stats[5] += 150;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u8fd8\u9b42\u4e39")) {
                if (array[0].stats[3] <= 0) {
                    // Revive to 30% of max HP, computed with integer steps. For example, max 457
                    // gives 457/10 = 45, and 45*3 = 135.
                    array[0].stats[3] = array[0].stats[4] / 10 * 3;
                    if (array[0].stats[5] + 100 > array[0].stats[6]) {
                        array[0].stats[5] = array[0].stats[6];
                    } else {
                        array[0].stats[5] += 100;
                    }
                }
            } else if (GameData.itemNames[n - 1].equals("\u65fa\u751f\u4e39")) {
                if (array[0].stats[3] <= 0) {
                    // Revive to 80% of max HP: the shift by 3 multiplies by 8. For example, max
                    // 457 gives 45 << 3 = 360.
                    array[0].stats[3] = array[0].stats[4] / 10 << 3;
                    if (array[0].stats[5] + 200 > array[0].stats[6]) {
                        array[0].stats[5] = array[0].stats[6];
                    } else {
                        array[0].stats[5] += 200;
                    }
                }
            }
            // The item is used up whenever its itemRunOut flag is 1, even if no branch above
            // changed the target.
            if (GameData.itemRunOut[n - 1] == 1) {
                GameData.removeItem(n, 1);
            }
        }
    }

    /**
     * Sums the counts over every stack with id n, so several stacks of one id are totalled. It
     * returns 0 when the inventory is null.
     */
    public static int getItemCount(final int n) {
        int n2 = 0;
        for (int i = 0; GameData._itemsData != null && i < GameData._itemsData.length; ++i) {
            if (GameData._itemsData[i] != null && GameData._itemsData[i][0] == n) {
                n2 += GameData._itemsData[i][1];
            }
        }
        return n2;
    }

    /**
     * Looks only at the first four party members and keeps those with team data. It returns null
     * rather than an empty array when none qualify.
     */
    public static Actor[] getActiveRoles() {
        final Vector vector = new Vector<Object>();
        Actor[] roles = null;
        for (int i = 0; i < 4 && i < GameData.party.length; ++i) {
            if (GameData.party[i].hasTeamData) {
                vector.addElement(GameData.party[i]);
            }
        }
        if (vector.size() > 0) {
            roles = new Actor[vector.size()];
            vector.copyInto(roles);
        }
        return roles;
    }

    /**
     * Effect kind 1 adds attack. Kind 12 contributes its amount to all six bonus getters, so it
     * raises every stat. Empty slots (id 0) and null items give 0.
     */
    public static int getAttackBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 1: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Defense uses effect kind 3, plus the shared kind 12.
     */
    public static int getDefenseBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 3: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Magic uses effect kind 4, plus the shared kind 12.
     */
    public static int getMagicBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 4: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Spirit uses effect kind 2, plus the shared kind 12.
     */
    public static int getSpiritBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 2: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Agility uses effect kind 5, plus the shared kind 12.
     */
    public static int getAgilityBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 5: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Luck uses effect kind 6, plus the shared kind 12.
     */
    public static int getLuckBonus(final Item item) {
        if (item != null && item.id > 0) {
            switch (item.effect[0]) {
                case 6: {
                    return item.effect[1];
                }
                case 12: {
                    return item.effect[1];
                }
            }
        }
        return 0;
    }

    /**
     * Ignores zero and negative ids. It does not check for duplicates, so adding the same flag
     * twice stores it twice, which hasFlag still treats as simply present.
     */
    public static void addFlag(final int n) {
        if (n > 0) {
            GameData.eventFlags = GameUtils.appendShort(GameData.eventFlags, n);
        }
    }

    public static boolean hasFlag(final int n) {
        return GameUtils.containsShort(GameData.eventFlags, n);
    }

    /**
     * Reads role.txt on each call. Column 0 of row n-1 is a resource path whose extension chooses
     * the actor type: an image plus two integer columns for .png or .ps, or a cached animation
     * keyed by column 1 for .ani. role_typeNames and role_typeFaces must already be filled.
     */
    public static Actor createRole(final int n) {
        Actor actor = null;
        final String[][] stringRows = GameUtils.extractStringRows(GameUtils.readResourceText("/txt/role.txt"), "roleBody:", "end", "=");
        if (stringRows[n - 1][0].toLowerCase().endsWith(".png") || stringRows[n - 1][0].toLowerCase().endsWith(".ps")) {
            (actor = new Actor(GameUtils.loadImage(stringRows[n - 1][0]), Integer.parseInt(stringRows[n - 1][1]), Integer.parseInt(stringRows[n - 1][2]))).resetBounds(true);
        } else if (stringRows[n - 1][0].toLowerCase().endsWith(".ani")) {
            final AnimData load = AnimCache.getAnim(stringRows[n - 1][0], stringRows[n - 1][1]);
            actor = new FrameActor();
            ((FrameActor) actor).frameData = load;
            ((FrameActor) actor).resetBounds(true);
        }
        actor.initFrames(0);
        actor.roleId = (byte) n;
        actor.label = GameData.role_typeNames[actor.roleId - 1];
        actor.imagePath = GameData.role_typeFaces[actor.roleId - 1];
        actor.team = 1;
        // Runs last so the team data and saved record are applied to an actor whose roleId is
        // already set.
        initRole(actor);
        return actor;
    }

    /**
     * Roles without a "role<id>:" section in team.txt get only a face image and hasTeamData false.
     * Other roles take stats, skills and equipment from their saved record when one exists, or
     * else from team.txt. Equipment bonuses are then recomputed and the actor is recorded with
     * saveRoleRecords.
     */
    public static void initRole(final Actor actor) {
        final String value = GameUtils.between(GameUtils.readResourceText("/txt/team.txt"), "role" + actor.roleId + ":", "role" + actor.roleId + "end");

        if (value != null) {
            actor.hasTeamData = true;
            final SavedRole findRoleRecord;
            if ((findRoleRecord = GameData.findRoleRecord(actor.roleId)) != null) {
                // The record's arrays are assigned by reference, so later changes to the actor's
                // stats, skills or equipment also change the stored record.
                actor.stats = findRoleRecord.roleDatas;
                actor.skillIds = findRoleRecord.magics;
                actor.skills = findRoleRecord.skills;
                actor.equipIds = findRoleRecord.equipIds;
                actor.equipTypes = GameUtils.getBytes(value, "equipTypes");
                if (actor.roleId == 1) {
                    actor.id = 1;
                } else {
                    actor.id = 2;
                }
            } else {
                final int[] ints = GameUtils.extractInts(value, "baseInfo:", "end", "=");
                // Fixed at 34 entries, and the parsed base values fill the front of it. Entries
                // past the listed values start at zero, including the bonus slots 13 to 18.
                actor.stats = new int[34];
                System.arraycopy(ints, 0, actor.stats, 0, ints.length);
                actor.skillIds = GameUtils.extractBytes(value, "skill:", "end", (String) null);
                // Must follow the skillIds assignment above, since it builds one Skill per id. It
                // also needs loadSkills to have run.
                GameData.loadRoleSkills(actor);
                actor.equipIds = GameUtils.extractBytes(value, "equip:", "end", "=");
                actor.equipTypes = GameUtils.getBytes(value, "equipTypes");
                if (actor.roleId == 1) {
                    actor.id = 1;
                } else {
                    actor.id = 2;
                }
            }
            // Pads equipIds to at least five slots, so a role listing two equips gets {a, b, 0, 0,
            // 0}. Zero marks an empty slot.
            if (actor.equipIds == null) {
                actor.equipIds = new byte[5];
            } else if (actor.equipIds.length < 5) {
                final byte[] roleEquipIds = new byte[5];
                System.arraycopy(actor.equipIds, 0, roleEquipIds, 0, actor.equipIds.length);
                actor.equipIds = roleEquipIds;
            }
            if (findRoleRecord != null) {
                actor.equips = findRoleRecord.equips;
            } else {
                // Runs after the padding, so a freshly built role gets one Item per padded slot,
                // including blank items for zeros.
                GameData.loadRoleEquips(actor);
            }
            // The bonus slots are zeroed before summing, so calling initRole again does not add
            // the same equipment twice.
            actor.stats[13] = 0;
            actor.stats[15] = 0;
            actor.stats[14] = 0;
            actor.stats[16] = 0;
            actor.stats[17] = 0;
            actor.stats[18] = 0;
            // Sums each equipped item's bonuses: 13 attack, 15 defense, 14 spirit, 16 magic, 17
            // agility and 18 luck. The loop is bounded by equipIds but reads equips, so both
            // arrays must be at least that long.
            for (int j = 0; actor.equipIds != null && j < actor.equipIds.length; ++j) {
                actor.stats[13] += GameData.getAttackBonus(actor.equips[j]);
                actor.stats[15] += GameData.getDefenseBonus(actor.equips[j]);
                actor.stats[14] += GameData.getSpiritBonus(actor.equips[j]);
                actor.stats[16] += GameData.getMagicBonus(actor.equips[j]);
                actor.stats[17] += GameData.getAgilityBonus(actor.equips[j]);
                actor.stats[18] += GameData.getLuckBonus(actor.equips[j]);
            }
            actor.imagePath = GameData.role_typeFaces[actor.roleId - 1];
            GameData.saveRoleRecords(new Actor[]{actor});
        } else {
            actor.imagePath = GameData.role_typeFaces[actor.roleId - 1];
            actor.hasTeamData = false;
        }
    }

    /**
     * Builds a Skill from the parallel skill tables at index n-1. loadSkills must have run.
     */
    public static Skill createSkill(final int n) {
        final Skill skill = new Skill((byte) n);
        skill.name = GameData.role_skillNames[n - 1];
        skill.kind = GameData.role_battleSkillsData[n - 1];
        skill.effectType = GameData.role_skillTypes[n - 1];
        skill.power = GameData.role_skillDamages[n - 1];
        skill.note = GameData.role_skillNotes[n - 1];
        skill.mpCost = GameData.role_skillMps[n - 1];
        return skill;
    }

    /**
     * Uses the same field mapping as createSkill and load. A change to which skill fields are
     * copied must be made in all three places.
     */
    private static void loadRoleSkills(final Actor actor) {
        if (actor.skillIds != null) {
            actor.skills = new Skill[actor.skillIds.length];
        }
        for (int i = 0; actor.skillIds != null && i < actor.skillIds.length; ++i) {
            actor.skills[i] = new Skill(actor.skillIds[i]);
            actor.skills[i].name = GameData.role_skillNames[actor.skillIds[i] - 1];
            actor.skills[i].kind = GameData.role_battleSkillsData[actor.skillIds[i] - 1];
            actor.skills[i].effectType = GameData.role_skillTypes[actor.skillIds[i] - 1];
            actor.skills[i].power = GameData.role_skillDamages[actor.skillIds[i] - 1];
            actor.skills[i].note = GameData.role_skillNotes[actor.skillIds[i] - 1];
            actor.skills[i].mpCost = GameData.role_skillMps[actor.skillIds[i] - 1];
        }
    }

    /**
     * Id 0 yields a blank item with no name, note or effect. The effect row is the table's own
     * array. Any exception, for example from unloaded tables, is printed and gives null.
     */
    public static Item createItem(final byte id) {
        try {
            final Item item = new Item(id);
            item.id = id;
            if (item.id > 0) {
                item.name = GameData.role_equipNames[id - 1];
                item.note = GameData.role_equipNotes[id - 1];
                item.effect = GameData.role_equipValues[id - 1];
            }
            return item;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each Item is constructed with its slot index and then given the equip id. An exception is
     * printed and leaves the later slots unfilled.
     */
    private static void loadRoleEquips(final Actor actor) {
        try {
            if (actor.equipIds != null) {
                actor.equips = new Item[actor.equipIds.length];
            }
            for (int i = 0; actor.equipIds != null && i < actor.equipIds.length; ++i) {
                actor.equips[i] = new Item(i);
                actor.equips[i].id = actor.equipIds[i];
                if (actor.equips[i].id > 0) {
                    actor.equips[i].name = GameData.role_equipNames[actor.equipIds[i] - 1];
                    actor.equips[i].note = GameData.role_equipNotes[actor.equipIds[i] - 1];
                    actor.equips[i].effect = GameData.role_equipValues[actor.equipIds[i] - 1];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends the actor, gives it stats if it has none, and stops its own pathing so it only
     * follows. Then it records or shifts the leader's trail and repositions followers. The append
     * must come before updateFollowers so the new member is placed at once. recruitedIds gains the
     * roleId only once.
     */
    public static void addMember(final Actor actor) {
        if (GameData.party == null) {
            GameData.party = new Actor[1];
        } else {
            final Actor[] party = new Actor[GameData.party.length + 1];
            System.arraycopy(GameData.party, 0, party, 0, GameData.party.length);
            GameData.party = party;
        }
        GameData.party[GameData.party.length - 1] = actor;
        if (actor.stats == null) {
            initRole(actor);
        }
        actor.stopPath();
        actor.pathEnabled = false;
        // The first time a follower joins, the leader has no trail yet, so one is started; after
        // that the existing trail is shifted.
        if (GameData.party[0].trail == null) {
            GameData.party[0].recordTrail();
        } else {
            GameData.party[0].shiftTrail();
        }
        GameData.updateFollowers();
        if (!GameUtils.containsByte(GameData.recruitedIds, actor.roleId)) {
            GameData.recruitedIds = GameUtils.appendByte(GameData.recruitedIds, actor.roleId);
        }
    }

    /**
     * Removes the first member whose roleId is n, closing the gap and shrinking the array by one.
     * It then shifts the leader's trail and puts the removed actor back on its own, with frame 0
     * and the current battle map's size. Nothing happens if no member matches.
     */
    public static void removeMember(final int n) {
        for (int i = 0; i < GameData.party.length; ++i) {
            if (GameData.party[i].roleId == n) {
                final Actor actor = GameData.party[i];
                boolean b = false;
                for (int j = 0; GameData.party != null && j < GameData.party.length; ++j) {
                    // After the match, every later slot takes its successor's value and the last
                    // slot is nulled. If the match is already last, nothing shifts and the
                    // truncation below drops it.
                    if (b) {
                        if (j < GameData.party.length - 1) {
                            GameData.party[j] = GameData.party[j + 1];
                        } else {
                            GameData.party[j] = null;
                        }
                    } else if (GameData.party[j] == actor && j < GameData.party.length - 1) {
                        GameData.party[j] = GameData.party[j + 1];
                        b = true;
                    }
                }
                final Actor[] party = new Actor[GameData.party.length - 1];
                System.arraycopy(GameData.party, 0, party, 0, GameData.party.length - 1);
                GameData.party = party;
                party[0].shiftTrail();
                actor.initFrames(0);
                // Gives the detached actor the current battle map's bounds so it can move on that
                // map by itself.
                actor.mapWidth = MainCanvas.instance.battle.map.mapWidth;
                actor.mapHeight = MainCanvas.instance.battle.map.mapHeight;
                for (int k = 0; k < GameData.recruitedIds.length; ++k) {
                    if (GameData.recruitedIds[k] == actor.roleId) {
                        GameData.recruitedIds = GameUtils.removeByteAt(GameData.recruitedIds, k);
                        break;
                    }
                }
                System.gc();
                return;
            }
        }
    }

    // followers are placed along the leader's recorded path, followerGap steps apart
    public static void updateFollowers() {
        int n = 0;
        final short[][] goDozensTimes = GameData.party[0].trail;
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (i != 0) {
                GameData.party[i].posX = goDozensTimes[(n + 1) * GameData.followerGap][0];
                GameData.party[i].posY = goDozensTimes[(n + 1) * GameData.followerGap][1];
                GameData.party[i].setDirection(goDozensTimes[(n + 1) * GameData.followerGap][2]);
                // The follower's animation frame advances only on battle frames divisible by that
                // follower's frameDelay.
                if (MainCanvas.instance.battle != null && MainCanvas.instance.battle.frameCounter % GameData.party[i].frameDelay == 0) {
                    GameData.party[i].cycleFrame();
                }
                ++n;
            }
        }
    }

    /**
     * Clears progress data (party, inventory, owned equipment, flags, money and role records).
     * Parsed tables, phase and scene fields are left as they are.
     */
    public static void reset() {
        GameData.eventIds = null;
        GameData.eventValues = null;
        GameData.leaveLevelIds = null;
        GameData.eventFlags = null;
        GameData._bookPages = null;
        GameData._keyItemsData = null;
        GameData.levelRecords = null;
        GameData.recruitedIds = null;
        GameData.party = null;
        GameData._itemsData = null;
        GameData._equipActorsData = null;
        GameData._equipData = null;
        GameData._money = 0;
        GameData._savedRoles = null;
    }

    // ceiling of followerDistance / b
    public static void computeFollowerGap(final byte b) {
        final byte b2 = (byte) (GameData.followerDistance / b);
        final byte b3 = (byte) (GameData.followerDistance % b);
        final byte pages;
        if (b3 > 0) {
            pages = (byte) (b2 + 1);
        } else {
            pages = b2;
        }
        GameData.followerGap = pages;
    }

    /**
     * Linear search that returns the first record with a matching roleId, or null.
     */
    public static SavedRole findRoleRecord(final int n) {
        for (int i = 0; GameData._savedRoles != null && i < GameData._savedRoles.length; ++i) {
            if (GameData._savedRoles[i].roleId == n) {
                return GameData._savedRoles[i];
            }
        }
        return null;
    }

    /**
     * Updates the matching record in place by reference, or appends a new one for a positive
     * roleId. Only new records copy the position and direction; save refreshes them for the
     * leader. A null array does nothing.
     */
    public static void saveRoleRecords(final Actor[] array) {
        for (int i = 0; array != null && i < array.length; ++i) {
            boolean b = false;
            int n = 0;
            while (GameData._savedRoles != null && n < GameData._savedRoles.length) {
                if (GameData._savedRoles[n].roleId != array[i].roleId) {
                    ++n;
                    continue;
                }
                b = true;
                GameData._savedRoles[n].roleDatas = array[i].stats;
                GameData._savedRoles[n].magics = array[i].skillIds;
                GameData._savedRoles[n].skills = array[i].skills;
                GameData._savedRoles[n].equipIds = array[i].equipIds;
                GameData._savedRoles[n].equips = array[i].equips;
                break;
            }
            if (!b && array[i].roleId > 0) {
                if (GameData._savedRoles == null) {
                    GameData._savedRoles = new SavedRole[1];
                } else {
                    final SavedRole[] roles = new SavedRole[GameData._savedRoles.length + 1];
                    System.arraycopy(GameData._savedRoles, 0, roles, 0, GameData._savedRoles.length);
                    GameData._savedRoles = roles;
                }
                GameData._savedRoles[GameData._savedRoles.length - 1] = new SavedRole();
                GameData._savedRoles[GameData._savedRoles.length - 1].roleId = array[i].roleId;
                GameData._savedRoles[GameData._savedRoles.length - 1].roleDatas = array[i].stats;
                GameData._savedRoles[GameData._savedRoles.length - 1].magics = array[i].skillIds;
                GameData._savedRoles[GameData._savedRoles.length - 1].skills = array[i].skills;
                GameData._savedRoles[GameData._savedRoles.length - 1].equipIds = array[i].equipIds;
                GameData._savedRoles[GameData._savedRoles.length - 1].equips = array[i].equips;
                GameData._savedRoles[GameData._savedRoles.length - 1].x = array[i].posX;
                GameData._savedRoles[GameData._savedRoles.length - 1].y = array[i].posY;
                GameData._savedRoles[GameData._savedRoles.length - 1].direction = array[i].direction;
            }
        }
    }

    /**
     * The store is opened, closed and deleted first so that the store reopened afterwards is empty
     * and holds exactly one record. The record contains the single byte 1.
     */
    public static void testWriteRecord(final byte b) {
        try {
            final RecordStore openRecordStore;
            (openRecordStore = RecordStore.openRecordStore("first", true)).closeRecordStore();
            RecordStore.deleteRecordStore("first");
            final RecordStore openRecordStore2 = RecordStore.openRecordStore("first", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            out.writeByte(1);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore2.addRecord(byteArray, 0, byteArray.length);
            openRecordStore2.closeRecordStore();
            out.close();
            byteArrayOutputStream.close();
        } catch (RecordStoreFullException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreNotFoundException ex3) {
            ex3.printStackTrace();
        } catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        } catch (Exception ex5) {
            ex5.printStackTrace();
        }
    }

    /**
     * Reads the first byte of the first record in the "first" store. It returns 0 when the store
     * is missing, empty or unreadable.
     */
    public static byte readTestRecord() {
        byte readByte = 0;
        byte[] array = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("first", false);
            final RecordEnumeration enumerateRecords;
            if ((enumerateRecords = openRecordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                array = openRecordStore.getRecord(enumerateRecords.nextRecordId());
            }
            if (array != null) {
                final ByteArrayInputStream stream = new ByteArrayInputStream(array);
                final DataInputStream in = new DataInputStream(stream);
                readByte = in.readByte();
                in.close();
                stream.close();
            }
            openRecordStore.closeRecordStore();
        } catch (RecordStoreFullException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreNotFoundException ex3) {
            ex3.printStackTrace();
        } catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        } catch (Exception ex5) {
            ex5.printStackTrace();
        }
        return readByte;
    }

    /**
     * Updates the role records from the party before writing. The write order below is the format
     * that load reads back, so both must change together. It returns false if the store cannot be
     * created or a write fails.
     */
    public static boolean save(final String s) {
        saveRoleRecords(GameData.party);
        RecordStore recordStore = null;
        try {
            (recordStore = RecordStore.openRecordStore(s, true)).closeRecordStore();
            RecordStore.deleteRecordStore(s);
            recordStore = RecordStore.openRecordStore(s, true);
        } catch (RecordStoreFullException ex2) {
            // A full store or a missing store clears _isBookHas.
            GameData._isBookHas = false;
            ex2.printStackTrace();
        } catch (RecordStoreNotFoundException ex3) {
            GameData._isBookHas = false;
            ex3.printStackTrace();
        } catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        }
        // Nothing has been written yet at this point, so a failed open leaves no partial save.
        if (recordStore == null) {
            return false;
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(stream);
        try {
            // Header: phase, scene id, and the paused flag as one byte (1 or 0).
            dataOutputStream.writeByte(GameData.phase);
            dataOutputStream.writeByte(GameData.sceneId);
            dataOutputStream.writeByte(GameMIDlet.instance.paused ? 1 : 0);
            final int n = (GameData.eventIds != null) ? GameData.eventIds.length : 0;
            // Each list is written as a one-byte count followed by its entries. load reads these
            // counts as signed bytes, so it restores up to 127 entries per list; eventFlags is
            // read unsigned, allowing up to 255.
            dataOutputStream.writeByte(n);
            if (n > 0) {
                dataOutputStream.write(GameData.eventIds);
            }
            final int n2 = (GameData._keyItemsData != null) ? GameData._keyItemsData.length : 0;
            dataOutputStream.writeByte(n2);
            if (n2 > 0) {
                dataOutputStream.write(GameData._keyItemsData);
            }
            final int n3 = (GameData.eventValues != null) ? GameData.eventValues.length : 0;
            dataOutputStream.writeByte(n3);
            if (n3 > 0) {
                for (int i = 0; i < n3; ++i) {
                    dataOutputStream.writeShort(GameData.eventValues[i]);
                }
            }
            final int n4 = (GameData.leaveLevelIds != null) ? GameData.leaveLevelIds.length : 0;
            dataOutputStream.writeByte(n4);
            if (n4 > 0) {
                for (int j = 0; j < n4; ++j) {
                    dataOutputStream.writeShort(GameData.leaveLevelIds[j]);
                }
            }
            final int n5 = (GameData.eventFlags != null) ? GameData.eventFlags.length : 0;
            dataOutputStream.writeByte(n5);
            if (n5 > 0) {
                for (int k = 0; k < n5; ++k) {
                    dataOutputStream.writeShort(GameData.eventFlags[k]);
                }
            }
            final int n6 = (GameData._bookPages != null) ? GameData._bookPages.length : 0;
            dataOutputStream.writeByte(n6);
            if (n6 > 0) {
                for (int l = 0; l < n6; ++l) {
                    dataOutputStream.writeShort(GameData._bookPages[l]);
                }
            }
            final int n7 = (GameData.levelRecords != null) ? GameData.levelRecords.length : 0;
            dataOutputStream.writeByte(n7);
            if (n7 > 0) {
                for (int n8 = 0; n8 < n7; ++n8) {
                    dataOutputStream.writeShort(GameData.levelRecords[n8]);
                }
            }
            // recruitedIds is written without a null test, so at least one member must have been
            // recruited before saving.
            dataOutputStream.writeByte(GameData.recruitedIds.length);
            dataOutputStream.write(GameData.recruitedIds);
            if (GameData.actionScriptData != null) {
                dataOutputStream.writeByte(GameData.actionScriptData.length);
                dataOutputStream.write(GameData.actionScriptData);
            } else {
                dataOutputStream.writeByte(0);
            }
            if (GameData._itemsData != null) {
                dataOutputStream.writeByte(GameData._itemsData.length);
                for (int n9 = 0; n9 < GameData._itemsData.length; ++n9) {
                    // Each inventory row is written as the id in one byte followed by the count as
                    // a short.
                    dataOutputStream.writeByte(GameData._itemsData[n9][0]);
                    dataOutputStream.writeShort(GameData._itemsData[n9][1]);
                }
            } else {
                dataOutputStream.writeByte(0);
            }
            // Always writes five buckets, each with a short count followed by one byte per owned
            // equip id. The count comes from _equipActorsData, while the entries follow
            // _equipData, which relies on the two being parallel.
            for (int n10 = 0; n10 < 5; ++n10) {
                final int n11 = (GameData._equipActorsData != null && GameData._equipActorsData[n10] != null) ? GameData._equipActorsData[n10].length : 0;
                dataOutputStream.writeShort(n11);
                if (n11 > 0 && GameData._equipData != null) {
                    for (int n12 = 0; GameData._equipData[n10] != null && n12 < GameData._equipData[n10].length; ++n12) {
                        dataOutputStream.write(GameData._equipActorsData[n10][n12]);
                    }
                }
            }
            // A negative balance is replaced with 99999 before it is stored; load applies the same
            // rule.
            if (GameData._money < 0) {
                GameData._money = 99999;
            }
            dataOutputStream.writeInt(GameData._money);
            // Per role: id, stat count, stats as ints, skill count and ids, equip count as a short
            // and ids, then x, y and direction. Skill and equip objects are not stored; load
            // rebuilds them from the tables.
            dataOutputStream.writeByte((GameData._savedRoles != null) ? GameData._savedRoles.length : 0);
            for (int n13 = 0; GameData._savedRoles != null && n13 < GameData._savedRoles.length; ++n13) {
                dataOutputStream.writeByte(GameData._savedRoles[n13].roleId);
                dataOutputStream.writeByte(GameData._savedRoles[n13].roleDatas.length);
                for (int n14 = 0; n14 < GameData._savedRoles[n13].roleDatas.length; ++n14) {
                    dataOutputStream.writeInt(GameData._savedRoles[n13].roleDatas[n14]);
                }
                if (GameData._savedRoles[n13].magics == null) {
                    dataOutputStream.writeByte(0);
                } else {
                    dataOutputStream.writeByte(GameData._savedRoles[n13].magics.length);
                    for (int n15 = 0; n15 < GameData._savedRoles[n13].magics.length; ++n15) {
                        dataOutputStream.writeByte(GameData._savedRoles[n13].magics[n15]);
                    }
                }
                if (GameData._savedRoles[n13].equipIds == null) {
                    dataOutputStream.writeShort(0);
                } else {
                    dataOutputStream.writeShort(GameData._savedRoles[n13].equipIds.length);
                    for (int n16 = 0; n16 < GameData._savedRoles[n13].equipIds.length; ++n16) {
                        dataOutputStream.writeByte(GameData._savedRoles[n13].equipIds[n16]);
                    }
                }
                // Only the leader's position is refreshed from the live party. Other records keep
                // the position stored when they were first recorded.
                if (GameData._savedRoles[n13].roleId == GameData.party[0].roleId) {
                    GameData._savedRoles[n13].x = GameData.party[0].posX;
                    GameData._savedRoles[n13].y = GameData.party[0].posY;
                    GameData._savedRoles[n13].direction = GameData.party[0].direction;
                }
                dataOutputStream.writeShort(GameData._savedRoles[n13].x);
                dataOutputStream.writeShort(GameData._savedRoles[n13].y);
                dataOutputStream.writeByte(GameData._savedRoles[n13].direction);
            }
            // The book flag is written next, then the fade-in lines as UTF strings behind a
            // one-byte count.
            dataOutputStream.writeBoolean(GameData._isBookHas);
            if (GameData.fadeInTextArr == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(GameData.fadeInTextArr.length);
                for (int n17 = 0; n17 < GameData.fadeInTextArr.length; ++n17) {
                    dataOutputStream.writeUTF(GameData.fadeInTextArr[n17]);
                }
            }
            final byte[] byteArray = stream.toByteArray();
            // The whole state is written as one record, which load finds as the first enumerated
            // record.
            recordStore.addRecord(byteArray, 0, byteArray.length);
            recordStore.closeRecordStore();
            return true;
        } catch (IOException ex4) {
            ex4.printStackTrace();
            return false;
        } catch (RecordStoreNotOpenException ex5) {
            ex5.printStackTrace();
            return false;
        } catch (RecordStoreFullException ex6) {
            ex6.printStackTrace();
            return false;
        } catch (RecordStoreException ex7) {
            ex7.printStackTrace();
            return false;
        } finally {
            try {
                // Runs after the close on the success path as well, so the resulting exception
                // from a second close is swallowed here.
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex8) {
            }
        }
    }

    /**
     * Reads only the first record of the named store and returns false if there is none. Sections
     * are read in save's order. A zero count leaves that field's previous value in place, so stale
     * state survives unless reset ran first. Rebuilding skills and equipment needs loadSkills and
     * loadEquips to have run.
     */
    public static boolean load(final String loadFileName) {
        try {
            RecordStore openRecordStore = null;
            byte[] array = null;
            try {
                final RecordEnumeration enumerateRecords;
                if ((enumerateRecords = (openRecordStore = RecordStore.openRecordStore(loadFileName, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                    array = openRecordStore.getRecord(enumerateRecords.nextRecordId());
                }
            } catch (RecordStoreFullException ex2) {
                ex2.printStackTrace();
            } catch (RecordStoreNotFoundException ex3) {
                ex3.printStackTrace();
            } catch (RecordStoreException ex4) {
                ex4.printStackTrace();
            }
            if (array == null) {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
                return false;
            }
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            try {
                GameData.phase = dataInputStream.readByte();
                GameData.sceneId = dataInputStream.readByte();
                GameMIDlet.instance.paused = (dataInputStream.readByte() == 1);
                byte readByte;
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.eventIds = new byte[readByte];
                    for (int i = 0; i < readByte; ++i) {
                        GameData.eventIds[i] = dataInputStream.readByte();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData._keyItemsData = new byte[readByte];
                    for (int j = 0; j < readByte; ++j) {
                        GameData._keyItemsData[j] = dataInputStream.readByte();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.eventValues = new short[readByte];
                    for (int k = 0; k < readByte; ++k) {
                        GameData.eventValues[k] = dataInputStream.readShort();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.leaveLevelIds = new short[readByte];
                    for (int l = 0; l < readByte; ++l) {
                        GameData.leaveLevelIds[l] = dataInputStream.readShort();
                    }
                }
                if ((readByte = dataInputStream.readByte()) != 0) {
                    // Masked with 0xFF so counts from 128 to 255 are read as positive lengths.
                    GameData.eventFlags = new short[readByte & 0xFF];
                    for (int n = 0; n < (readByte & 0xFF); ++n) {
                        GameData.eventFlags[n] = dataInputStream.readShort();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData._bookPages = new short[readByte];
                    for (int n2 = 0; n2 < readByte; ++n2) {
                        GameData._bookPages[n2] = dataInputStream.readShort();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.levelRecords = new short[readByte];
                    for (int n3 = 0; n3 < readByte; ++n3) {
                        GameData.levelRecords[n3] = dataInputStream.readShort();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.recruitedIds = new byte[readByte];
                    for (int i2 = 0; i2 < GameData.recruitedIds.length; ++i2) {
                        GameData.recruitedIds[i2] = dataInputStream.readByte();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData.actionScriptData = new byte[readByte];
                    for (int i3 = 0; i3 < GameData.actionScriptData.length; ++i3) {
                        GameData.actionScriptData[i3] = dataInputStream.readByte();
                    }
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData._itemsData = new short[readByte][2];
                    for (int i4 = 0; i4 < GameData._itemsData.length; ++i4) {
                        // Ids come back as signed bytes, matching how save narrowed them.
                        GameData._itemsData[i4][0] = dataInputStream.readByte();
                        GameData._itemsData[i4][1] = dataInputStream.readShort();
                    }
                }
                // The equipment buckets are always replaced with five fresh buckets. Items are
                // rebuilt from the ids and the equipment tables.
                GameData._equipActorsData = new byte[5][];
                GameData._equipData = new Item[5][];
                for (int i5 = 0; i5 < 5; ++i5) {
                    final short short1;
                    if ((short1 = dataInputStream.readShort()) > 0) {
                        GameData._equipActorsData[i5] = new byte[short1];
                        GameData._equipData[i5] = new Item[short1];
                        for (int i6 = 0; i6 < short1; ++i6) {
                            GameData._equipActorsData[i5][i6] = dataInputStream.readByte();
                            GameData._equipData[i5][i6] = new Item(GameData._equipActorsData[i5][i6]);
                            GameData._equipData[i5][i6].id = GameData._equipActorsData[i5][i6];
                            if (GameData._equipActorsData[i5][i6] > 0) {
                                GameData._equipData[i5][i6].name = GameData.role_equipNames[GameData._equipActorsData[i5][i6] - 1];
                                GameData._equipData[i5][i6].note = GameData.role_equipNotes[GameData._equipActorsData[i5][i6] - 1];
                                GameData._equipData[i5][i6].effect = GameData.role_equipValues[GameData._equipActorsData[i5][i6] - 1];
                            }
                        }
                    }
                }
                if ((GameData._money = dataInputStream.readInt()) < 0) {
                    GameData._money = 99999;
                }
                if ((readByte = dataInputStream.readByte()) > 0) {
                    GameData._savedRoles = new SavedRole[readByte];
                    for (int i7 = 0; GameData._savedRoles != null && i7 < GameData._savedRoles.length; ++i7) {
                        GameData._savedRoles[i7] = new SavedRole();
                        GameData._savedRoles[i7].roleId = dataInputStream.readByte();
                        if ((readByte = dataInputStream.readByte()) > 0) {
                            // Always allocates the full 34 stats, whatever count was stored. Any
                            // slots not covered by the stored count start at zero.
                            GameData._savedRoles[i7].roleDatas = new int[34];
                            for (int i8 = 0; i8 < readByte; ++i8) {
                                GameData._savedRoles[i7].roleDatas[i8] = dataInputStream.readInt();
                            }
                        }
                        if ((readByte = dataInputStream.readByte()) > 0) {
                            GameData._savedRoles[i7].magics = new byte[readByte];
                            GameData._savedRoles[i7].skills = new Skill[readByte];
                            for (int i9 = 0; i9 < GameData._savedRoles[i7].magics.length; ++i9) {
                                GameData._savedRoles[i7].magics[i9] = dataInputStream.readByte();
                                // Rebuilds each Skill from the skill tables by id, using the same
                                // mapping as createSkill.
                                GameData._savedRoles[i7].skills[i9] = new Skill(GameData._savedRoles[i7].magics[i9]);
                                GameData._savedRoles[i7].skills[i9].name = GameData.role_skillNames[GameData._savedRoles[i7].magics[i9] - 1];
                                GameData._savedRoles[i7].skills[i9].kind = GameData.role_battleSkillsData[GameData._savedRoles[i7].magics[i9] - 1];
                                GameData._savedRoles[i7].skills[i9].effectType = GameData.role_skillTypes[GameData._savedRoles[i7].magics[i9] - 1];
                                GameData._savedRoles[i7].skills[i9].power = GameData.role_skillDamages[GameData._savedRoles[i7].magics[i9] - 1];
                                GameData._savedRoles[i7].skills[i9].note = GameData.role_skillNotes[GameData._savedRoles[i7].magics[i9] - 1];
                                GameData._savedRoles[i7].skills[i9].mpCost = GameData.role_skillMps[GameData._savedRoles[i7].magics[i9] - 1];
                            }
                        }
                        final short short2;
                        if ((short2 = dataInputStream.readShort()) > 0) {
                            GameData._savedRoles[i7].equipIds = new byte[short2];
                            GameData._savedRoles[i7].equips = new Item[short2];
                            for (int i10 = 0; i10 < GameData._savedRoles[i7].equipIds.length; ++i10) {
                                GameData._savedRoles[i7].equipIds[i10] = dataInputStream.readByte();
                                GameData._savedRoles[i7].equips[i10] = new Item(GameData._savedRoles[i7].equipIds[i10]);
                                GameData._savedRoles[i7].equips[i10].id = GameData._savedRoles[i7].equipIds[i10];
                                if (GameData._savedRoles[i7].equipIds[i10] > 0) {
                                    GameData._savedRoles[i7].equips[i10].name = GameData.role_equipNames[GameData._savedRoles[i7].equipIds[i10] - 1];
                                    GameData._savedRoles[i7].equips[i10].note = GameData.role_equipNotes[GameData._savedRoles[i7].equipIds[i10] - 1];
                                    GameData._savedRoles[i7].equips[i10].effect = GameData.role_equipValues[GameData._savedRoles[i7].equipIds[i10] - 1];
                                }
                            }
                        }
                        GameData._savedRoles[i7].x = dataInputStream.readShort();
                        GameData._savedRoles[i7].y = dataInputStream.readShort();
                        GameData._savedRoles[i7].direction = dataInputStream.readByte();
                    }
                }
                GameData._isBookHas = dataInputStream.readBoolean();
                if ((readByte = dataInputStream.readByte()) != 0) {
                    GameData.fadeInTextArr = new String[readByte];
                    for (int i11 = 0; i11 < readByte; ++i11) {
                        GameData.fadeInTextArr[i11] = dataInputStream.readUTF();
                    }
                }
                // On this path the store is closed here. Record store exceptions below return
                // false.
                openRecordStore.closeRecordStore();
            } catch (IOException ex5) {
                ex5.printStackTrace();
                openRecordStore.closeRecordStore();
                return false;
            } catch (RecordStoreNotOpenException ex6) {
                ex6.printStackTrace();
                return false;
            } catch (RecordStoreFullException ex7) {
                ex7.printStackTrace();
                return false;
            } catch (RecordStoreException ex8) {
                ex8.printStackTrace();
                return false;
            }
            // Marks any name other than the main save as a custom save. Loading the main save does
            // not clear the flag.
            if (!loadFileName.equals(GameData.SAVE_BOOK_FILE)) {
                GameData.isCustomSave = true;
            }
            return true;
        } catch (Exception ex9) {
            ex9.printStackTrace();
            return false;
        }
    }

    /**
     * Halves the money using integer division (7 becomes 3), then refills HP and MP to their
     * maximums for each party member that has stats.
     */
    public static void restoreAll() {
        GameData._money /= 2;
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (GameData.party[i].stats != null) {
                GameData.party[i].stats[3] = GameData.party[i].stats[4];
                GameData.party[i].stats[5] = GameData.party[i].stats[6];
            }
        }
    }

    /**
     * For every party member with roleId 1, it counts one for each of n and n2 that
     * GameUtils.hasByteAtLeast accepts against that member's equipIds. It is true only when the
     * total is exactly two.
     */
    public static boolean isPairReady(final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < GameData.party.length; ++i) {
            if (GameData.party[i].roleId == 1) {
                if (GameUtils.hasByteAtLeast(GameData.party[i].equipIds, n)) {
                    ++n3;
                }
                if (GameUtils.hasByteAtLeast(GameData.party[i].equipIds, n2)) {
                    ++n3;
                }
            }
        }
        if (n3 == 2) {
            return true;
        }
        return false;
    }
}
