/*
 * Checks TouchShowRule, which decides whether the touch controls are shown from the mode and from
 * whether a controller is attached. touch() and controller() record which input was used last and
 * return true only when that changes. The static moved() checks stick movement.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchShowRuleTest {
    @Test public void autoShowsWithoutAControllerOrAfterATouch() {
        TouchShowRule rule = new TouchShowRule();
        // A mode number outside the known ones falls back to AUTO.
        rule.setMode(7);
        assertEquals(TouchShowRule.AUTO, rule.mode());
        assertTrue(rule.shown(false));
        assertFalse(rule.shown(true));
        // The first touch switches the state and returns true; a repeat returns false.
        // controller() works the same way.
        assertTrue(rule.touch());
        assertFalse(rule.touch());
        assertTrue(rule.shown(true));
        assertTrue(rule.controller());
        assertFalse(rule.controller());
        assertFalse(rule.shown(true));
        assertTrue(rule.touch());
        assertTrue(rule.shown(true));
    }

    @Test public void suppressIgnoresTouchesOnceAControllerWasUsedAndForceAlwaysShows() {
        TouchShowRule rule = new TouchShowRule();
        rule.setMode(TouchShowRule.SUPPRESS);
        rule.touch();
        assertTrue(rule.shown(true));
        rule.controller();
        // In SUPPRESS mode, a touch after controller use is ignored; the controls still show when
        // no controller is attached.
        assertFalse(rule.touch());
        assertFalse(rule.shown(true));
        assertTrue(rule.shown(false));
        rule.setMode(TouchShowRule.FORCE);
        assertTrue(rule.shown(true));
        assertEquals("force", TouchShowRule.name(rule.mode()));

        // A pull of 0.51 on one axis counts as moved; the three-value call with halves of 0.5 does
        // not.
        assertFalse(TouchShowRule.moved(0.5f, -0.5f, 0f));
        assertTrue(TouchShowRule.moved(0f, -0.51f));
    }
}
