/*
 * Starts or reuses a game on the map and checks walking and wall blocking, the world menu's soft
 * keys, and that a follower walks the leader's trail.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    @Test
    public void newGameWalksThePartyAndBlocksAtWalls() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        assertNotNull(world.map);
        assertEquals(1, GameData.party[0].roleId);
        assertEquals(100, GameData._money);
        assertTrue(world.ready);
        assertTrue(!MainCanvas.instance.busy);
        Actor leader = GameData.party[0];
        int x = leader.posX;
        int y = leader.posY;
        Phone.hold(Phone.LEFT, 10);
        assertTrue("moved left", leader.posX < x);
        assertEquals(y, leader.posY);
        // the wall block north of the start stops the leader
        Phone.hold(Phone.UP, 60);
        int stopped = leader.posY;
        assertTrue("moved up", stopped < y);
        Phone.hold(Phone.UP, 20);
        assertEquals(stopped, leader.posY);
        // With 8 * 16 = 128, this needs posY - 14 >= 128, so posY must be at least 142.
        assertTrue(leader.posY - 14 >= 8 * 16);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndRightSoftKeyClosesIt() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        Phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT sets mode 3 with a menu. SOFT_RIGHT sets mode 1 and clears it, and the walk
        // right then checks that movement works again.
        assertEquals(3, world.mode);
        assertNotNull(world.menu);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, world.mode);
        assertEquals(null, world.menu);
        int x = GameData.party[0].posX;
        Phone.hold(Phone.RIGHT, 5);
        assertTrue(GameData.party[0].posX > x);
    }

    @Test
    public void followersWalkTheLeadersTrail() {
        Phone.newGame();
        // Adds role 2 when the party has one member, so that party[1] exists.
        if (GameData.party.length < 2) {
            GameData.addMember(GameData.createRole(2));
        }
        Actor leader = GameData.party[0];
        Actor follower = GameData.party[1];
        Phone.hold(Phone.RIGHT, 10);
        Phone.frames(2);
        assertTrue(follower.posX < leader.posX);
        // The follower's x must match the leader's trail entry followerGap steps back (column 0),
        // and its y must match the leader's after a purely horizontal walk.
        assertEquals(leader.trail[GameData.followerGap][0], follower.posX);
        assertEquals(leader.posY, follower.posY);
    }
}
