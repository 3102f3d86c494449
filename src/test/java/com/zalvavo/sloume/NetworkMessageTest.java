package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Main's handling of the other device's messages. */
public class NetworkMessageTest extends BluetoothTestBase {
    /** The other device invites with score q, and this device answers Yes. */
    void acceptPeerInvitation(double q, int t) throws Exception {
        send("{\"m\":0,\"r\":1,\"q\":" + q + ",\"t\":" + t + ",\"s\":1}");
        next(ack(t));
        idle(40);
        tap(Main.connectYes);
        JSONObject answer = next(invitation(1));
        send("{\"a\":1,\"t\":" + answer.getInt("t") + "}");
        assertEquals(Main.Mode.GAME, Main.mode);
    }

    @Test
    public void priorityMessageIsResentUntilItsAckAndHoldsTheLoop() throws Exception {
        openBluetoothAndConnect();
        tap(Main.playMulti);
        JSONObject invitation = next(invitation(1));
        int startBlink = field("startBlink");
        next(m -> m.toString().equals(invitation.toString())); // resent as it was
        next(m -> m.toString().equals(invitation.toString()));
        assertEquals(startBlink, (int) field("startBlink"));
        send("{\"a\":1,\"t\":" + (invitation.getInt("t") + 1) + "}"); // not its ack
        next(m -> m.toString().equals(invitation.toString()));
        send("{\"a\":1,\"t\":" + invitation.getInt("t") + "}");
        fromMain.clear();
        idle(400);
        assertNothingMatches(invitation(1));
        assertTrue((int) field("startBlink") != startBlink);
    }

    @Test
    public void duplicateIsAckedAgainButHandledOnceAndOlderIsDropped() throws Exception {
        openBluetoothAndConnect();
        send("{\"m\":0,\"r\":0,\"q\":0.5,\"t\":3,\"s\":1}");
        next(ack(3));
        assertEquals(1, ShadowToast.shownToastCount());
        // Our ack was lost: the same message comes again.
        send("{\"m\":0,\"r\":0,\"q\":0.5,\"t\":3,\"s\":1}");
        next(ack(3));
        assertEquals(1, ShadowToast.shownToastCount());
        send("{\"m\":0,\"r\":1,\"q\":0.5,\"t\":2,\"s\":1}");
        assertNothingMatches(ack(2));
        assertFalse((boolean) field("choseConnect"));
        send("{\"m\":0,\"r\":1,\"q\":0.5,\"t\":4,\"s\":1}");
        next(ack(4));
        assertTrue((boolean) field("choseConnect"));
        // No answers the invitation with r=0.
        idle(40);
        tap(Main.connectNo);
        next(invitation(0));
        assertFalse((boolean) field("choseConnect"));
        assertEquals(Main.Mode.MENU, Main.mode);
    }

    @Test
    public void crossedInvitationsStartAndEqualScoresFallToTheAddresses() throws Exception {
        openBluetoothAndConnect();
        tap(Main.playMulti);
        JSONObject invitation = next(invitation(1));
        // The other device invited at the same time with the same score: it counts as an answer.
        send("{\"m\":0,\"r\":1,\"q\":" + invitation.getDouble("q") + ",\"t\":0,\"s\":1}");
        next(ack(0));
        assertEquals(Main.Mode.GAME, Main.mode);
        // The peer's address (AA:...) sorts after ours (00:...): the peer hosts.
        assertFalse((boolean) field("host"));
    }

    @Test
    public void ballHandOverAndPointsDecidedByTheSideTheBallFellOn() throws Exception {
        openBluetoothAndConnect();
        acceptPeerInvitation(2, 0); // the peer hosts and serves
        Game game = field("game");
        // The peer's ball on its side (its x 0.3 is our 0.7) is taken as it is.
        send("{\"m\":1,\"p\":{\"x\":0.1,\"y\":0,\"d\":0,\"e\":0},"
             + "\"b\":{\"x\":0.3,\"y\":0.02,\"d\":0,\"e\":-0.01,\"n\":0,\"o\":-0.01},\"z\":0,\"t\":1}");
        idle(40);
        // It falls on the peer's half: this device waits for the peer's verdict, physics frozen.
        idleUntil(1000, () -> (boolean) field("confirmingLose"));
        float frozenX = game.getBall().getLeft();
        idle(200);
        assertEquals(frozenX, game.getBall().getLeft(), 0);
        assertEquals(0, (int) field("score1"));
        // The peer decides: the point is scored from where the ball lies here (its side), and
        // this device takes the ball for the next point.
        send("{\"m\":1,\"p\":{\"x\":0.1,\"y\":0,\"d\":0,\"e\":0},"
             + "\"b\":{\"x\":0.3,\"y\":0.01,\"d\":0,\"e\":0,\"n\":0,\"o\":0},\"z\":1,\"t\":2,\"s\":1}");
        next(ack(2));
        idle(40);
        assertEquals(1, (int) field("score1"));
        assertTrue((boolean) field("host"));
        // This device hosts now: a ball state tagged with an old hand-over count is not applied.
        idleUntil(3000, () -> !(boolean) field("endPoint"));
        float x = game.getBall().getLeft();
        send("{\"m\":1,\"p\":{\"x\":0.1,\"y\":0,\"d\":0,\"e\":0},"
             + "\"b\":{\"x\":0.6,\"y\":0.2,\"d\":0,\"e\":0,\"n\":0,\"o\":0,\"h\":0},\"z\":0,\"t\":3}");
        idle(40);
        assertEquals(x, game.getBall().getLeft(), 0.001f);
        // Our syncs carry the ball while we host.
        assertTrue(next(sync()).has("b"));
        // The ball falls on our own half: this device decides the point and tells the peer.
        game.getBall().setLeft(0.3f);
        game.getBall().setTop(0.02f);
        game.getBall().setDY(-0.02f);
        game.getBall().setnDY(-0.02f);
        JSONObject point = next(m -> m.optInt("z") == 1);
        assertEquals(1, point.getInt("s"));
        assertEquals(1, (int) field("score2"));
        send("{\"a\":1,\"t\":" + point.getInt("t") + "}");
        // The ball is handed to the peer, which serves the next point.
        assertFalse((boolean) field("host"));
        assertEquals(1, (int) field("myChangeHost"));
    }

    @Test
    public void rematchInvitationDecidesTheHostFromItsOwnScore() throws Exception {
        openBluetoothAndConnect();
        acceptPeerInvitation(1, 0); // this device's random score is below 1: the peer hosts
        ReflectionHelpers.setStaticField(Main.class, "score2", 5);
        // The peer wins the last point: the ball lies on our half (its x 0.7 is our 0.3).
        send("{\"m\":1,\"p\":{\"x\":0.1,\"y\":0,\"d\":0,\"e\":0},"
             + "\"b\":{\"x\":0.7,\"y\":0.01,\"d\":0,\"e\":0,\"n\":0,\"o\":0},\"z\":1,\"t\":1,\"s\":1}");
        next(ack(1));
        idleUntil(5000, () -> (boolean) field("endGame") && (int) field("victoryTime") <= 0);
        assertTrue(texts().contains("You lose..."));
        // The winner (score 0) invites; this device, the loser (score 1), must host and serve.
        send("{\"m\":0,\"r\":1,\"q\":0,\"t\":2,\"s\":1}");
        next(ack(2));
        idle(40);
        assertTrue(texts().contains("Play again ?"));
        tap(Main.connectYes);
        assertEquals(1.0, next(invitation(1)).getDouble("q"), 0);
        assertTrue((boolean) field("host"));
        assertFalse((boolean) field("endGame"));
    }

    @Test
    public void newConnectionStartsTheSequenceNumbersAgain() throws Exception {
        openBluetoothAndConnect();
        send("{\"m\":1,\"t\":0}");
        send("{\"m\":1,\"t\":1}");
        // The other device leaves the Bluetooth screen: its link drops, then it connects again
        // with its counters back at 0.
        dropLink(toMain);
        for (int i = 0; i < 200 && field("bluetoothState") != Main.BluetoothState.NOT_CONNECTED; i++) {
            Thread.sleep(25);
            idle(40);
        }
        peerConnects();
        send("{\"m\":0,\"r\":1,\"q\":0.5,\"t\":0,\"s\":1}");
        next(ack(0));
        assertTrue((boolean) field("choseConnect"));
        tap(Main.connectYes);
        assertEquals(0, next(invitation(1)).getInt("t"));
    }
}
