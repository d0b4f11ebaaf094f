/*
 * Walks the camp screens through the Phone helper, from the town into each screen and back. It
 * checks what the screens do to gold, the hero and save record 2. Only the first test starts the
 * game. The tests share Phone.canvas and run in name order, each ending where the next begins:
 * state 4 after a, state 5 after b, c and d. Phone.message gives the id of the message box on
 * screen.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 15, 11, 12, 13 and 14 in the town and the camp: Character information, Arsenal,
 * Additional props, All cases and Screen house. The purchases stay unpaid unless a test sets a
 * purchase flag itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampJobsTest {
    @Test
    public void a_characterInformationPagesThroughFourPages() throws Exception {
        GameCanvas c = Phone.startToModeMenu();
        Phone.storyToTown();
        Phone.pick(2);
        Phone.waitState(10);
        // Five presses each way, past the four pages, show that the index stops at 3 and at 0
        // instead of wrapping.
        Phone.keys(Phone.RIGHT, 5);
        assertEquals("the last of four pages", 3, Phone.num(c, "selectedIndex"));
        Phone.keys(Phone.LEFT, 5);
        assertEquals("the first page", 0, Phone.num(c, "selectedIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4);
    }

    @Test
    public void b_arsenalEquipsAnOwnedWeaponAndStrengthensItForGold() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.pick(1);
        Phone.waitState(5);
        Phone.pick(1);
        Phone.waitState(7);
        assertEquals("the list opens on the hero's class", c.player.weaponClass, Phone.num(c, "listType"));
        int weapon = c.player.weaponIndex;
        Phone.key(Phone.SELECT);
        // Record 2 keeps each hero's block at 190 + role × 78, with the equipped weapon at offset
        // 2; for role 1 that is byte 270.
        assertEquals("equipped and saved", weapon, Phone.record(2)[190 + c.player.role * 78 + 2]);
        // 999 gold is one short of the strengthening price, which the paid case below shows is
        // 1000 (1500 down to 500).
        c.gold = 999;
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("not enough gold", 9, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(7);
        c.gold = 1500;
        // Weapon levels are kept at byte 7 + weapon index of record 2.
        int level = Phone.record(2)[7 + weapon];
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("strengthen?", 8, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(7);
        assertEquals(500, c.gold);
        assertEquals("one level up, saved", level + 1, Phone.record(2)[7 + weapon]);
        // RIGHT moves the list to another class, where SOFT_LEFT must charge nothing.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(7);
        assertEquals("another class cannot be strengthened", 500, c.gold);
        assertEquals("the battle strikes with the strengthened level", level + 1, c.player.weaponLevel);
        // The next weapon's saved level is set to 3, so the equip below can check that the battle
        // takes its level from the save.
        Phone.setSaveByte(7 + weapon + 1, 3);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals("the hero's level is too low for it", 6, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(7);
        // Level 4 must be enough for the weapon that message 6 refused above.
        c.player.level = 4;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals("the next weapon equipped", weapon + 1, c.player.weaponIndex);
        assertEquals("the battle strikes with its level", 3, c.player.weaponLevel);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(5);
    }

    @Test
    public void c_allCasesAsksForThePurchaseThenSellsPropsForGold() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.keys(Phone.UP, 3);
        Phone.pick(3);
        // Without its purchase flag, All cases asks for purchase 10, which is refused; setting
        // cheat10Applied then lets SELECT open the shop, state 9.
        Phone.refusePurchase(10);
        CheatMidlet.cheat10Applied = true;
        Phone.key(Phone.SELECT);
        Phone.waitState(9);
        c.gold = 0;
        Phone.key(Phone.SELECT);
        assertEquals("not enough gold", 11, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(9);
        // 5000 gold less the 2000 price leaves the asserted 3000.
        c.gold = 5000;
        Phone.key(Phone.SELECT);
        assertEquals("buy it?", 13, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(9);
        assertEquals("paid the price", 3000, c.gold);
        assertEquals("in the backpack", 0, c.player.backpackItems[0]);
        Phone.key(Phone.SELECT);
        assertEquals("already owned", 12, Phone.message());
        Phone.key(Phone.SELECT);
        Phone.waitState(9);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(5);
    }

    @Test
    public void d_additionalPropsPutsAnOwnedPropInASlotAndTheStatsChange() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.keys(Phone.UP, 3);
        int bonus = c.player.bonusPhysical;
        // A second prop, as one more bought: +5 physical.
        c.player.backpackItems[1] = 6;
        // itemCount 2 makes the added second prop part of the backpack.
        c.player.itemCount = 2;
        Phone.pick(2);
        Phone.waitState(8);
        Phone.key(Phone.SELECT);
        assertEquals("the prop in slot 0", 0, c.player.equippedItems[0]);
        // Prop 0 passes if it sets its flag or changes bonusPhysical.
        assertTrue("its bonus counts", c.player.item0Active > 0 || c.player.bonusPhysical != bonus);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals("prop 6 in slot 1", 6, c.player.equippedItems[1]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        // Selecting the filled slot 0 again empties it (-1), and bonusPhysical must then be the
        // start value plus prop 6's 5.
        Phone.key(Phone.SELECT);
        assertEquals("slot 0 emptied", -1, c.player.equippedItems[0]);
        assertEquals("slot 1 still counts", bonus + 5, c.player.bonusPhysical);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(5);
    }

    @Test
    public void e_screenHouseRowsAskForTheirPurchases() throws Exception {
        GameCanvas c = Phone.canvas;
        Phone.keys(Phone.UP, 3);
        Phone.pick(0);
        Phone.waitState(6);
        // Rows 0, 1 and 2 ask for purchases 11, 12 and 9; each one is refused in turn.
        int[] purchase = {11, 12, 9};
        for (int row = 0; row < 3; row++) {
            Phone.keys(Phone.UP, 3);
            Phone.pick(row);
            Phone.refusePurchase(purchase[row]);
        }
        CheatMidlet.cheat11Applied = true;
        Phone.keys(Phone.UP, 3);
        Phone.pick(0);
        // With row 0 paid, it opens state 100, whose stat points are read before leaving.
        Phone.waitState(100);
        int points = c.player.statPoints;
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(6);
        CheatMidlet.cheat9Applied = true;
        // Exactly the 1000 gold price, so gold must end at 0. With points zeroed, the refund is 5
        // per level above 1, e.g. 15 at level 4.
        c.gold = 1000;
        c.player.statPoints = 0;
        Phone.keys(Phone.UP, 3);
        Phone.pick(2);
        assertEquals("initialise the character for 1000 gold?", 110, Phone.message());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(6);
        assertEquals(0, c.gold);
        assertEquals("points back for each level above 1", (c.player.level - 1) * 5, c.player.statPoints);
        assertTrue(points >= 0);
    }
}
