/*
 * Runs a two-player ball game in a single Android activity. It offers a menu demo where two IA
 * objects play each other, a single-player match against one IA at a chosen Difficulty, a guided
 * tutorial, and a Bluetooth match that exchanges JSON messages with a peer running the same code.
 * Nearly all state lives in static fields shared by the touch listener, the tick loop and the
 * Bluetooth handler, and the activity is reached through ctx. The first onLoad builds the game,
 * buttons, database and settings; then updateGame reschedules itself on a DT-based delay,
 * advancing physics, replaying queued touches, syncing the peer and calling updateScreen, which
 * clears the ScreenView and redraws every element from those fields. Incoming Bluetooth bytes go
 * through mHandler to treatNetworkResponse; priority messages are resent every 100 ms until the
 * peer acknowledges them, and while one is pending the tick body is skipped.
 */
package com.zalvavo.sloume;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
    /**
     * Horizontal layout values are fractions of the screen width taken as 1, as the centred
     * buttons show: difficultyButton sits at x 0.375 with width 0.25, so its middle is at 0.5.
     * Vertical values use the same unit and run up to screen.getRapportY().
     */
    public static final float BBUTTON_H = 0.07f;
    public static final float BBUTTON_S = 0.05f;
    public static final float BBUTTON_W = 0.5f;
    public static final float BTCONNECT_H = 0.05f;
    public static final float BTCONNECT_Y = 0.17f;
    public static final float BTDEVICE_Y = 0.07f;
    public static final float BTPLAY_Y = 0.1f;
    public static final float BTSETTINGS_Y = 0.15f;
    private static String[] CINFOS;
    public static final float COCADRE_B = 0.006f;
    public static final float COCADRE_H = 0.15f;
    public static final float COCADRE_R = 0.03f;
    public static final int COLORPLAYER1 = Color.RED;
    public static final int COLORPLAYER2 = Color.BLUE;
    public static final float COLORPLAYERS_Y = 0.26f;
    public static final float COLORSET1_X = 0.575f;
    public static final float COLORSET2_X = 0.725f;
    public static final float COLORSET_H = 0.05f;
    public static final float COLORSET_L = 0.005f;
    public static final float COLORSET_R = 0.01f;
    public static final float COLORSET_S = 0.04f;
    public static final float COLORSET_W = 0.1f;
    public static final float COLORSET_Y = 0.01f;
    public static final float CONNECT_H = 0.04f;
    public static final float CONNECT_X = 0.02f;
    public static final float CONNECT_Y = 0.02f;
    public static final float CPU_H = 0.025f;
    public static final float CPU_X = 0.01f;
    public static final float CPU_Y = 0.04f;
    /**
     * Keys under which the two limit-cursor images are registered in initButtons; updateScreen
     * draws them in SELECTING_LIMIT mode.
     */
    private static final int CUR_LIMIT1 = 4;
    private static final int CUR_LIMIT2 = 5;
    public static final float DBUTTON_H = 0.07f;
    public static final float DBUTTON_S = 0.05f;
    public static final float DBUTTON_W = 0.25f;
    public static final float DCADRE_H = 0.28f;
    public static final int DT = 40;
    public static final float EASY_Y = 0.0f;
    public static final float G = 0.05f;
    public static final float GBUTTON_H = 0.07f;
    public static final float GBUTTON_S = 0.05f;
    public static final float GBUTTON_W = 0.35f;
    public static final float GGCONNECT_H = 0.05f;
    public static final float GGCONNECT_Y = 0.17f;
    public static final float GGMATCH_Y = 0.07f;
    public static final float GGOUT_Y = 0.15f;
    public static final float GO_Y = 0.13f;
    public static final float HARD_Y = 0.16f;
    /**
     * Keys for images registered with screen.addImage. IC_SETTINGS and IC_STATS hold the
     * highlighted button pictures, which updateScreen draws as fixed markers for the page that is
     * open.
     */
    private static final int IC_BLUETOOTH = 2;
    private static final int IC_GOOGLE = 3;
    private static final int IC_SETTINGS = 0;
    private static final int IC_STATS = 1;
    public static final float LBUTTON_H = 0.06f;
    public static final float LBUTTON_S = 0.035f;
    public static final float LBUTTON_W = 0.125f;
    public static final float LCURSOR_H = 0.0568f;
    public static final float LCURSOR_L = 0.005f;
    public static final float LCURSOR_W = 0.05f;
    public static final float LIMITSET_X = 0.635f;
    public static final float LIMITSET_Y = 0.0025f;
    public static final float LIMIT_Y = 0.34f;
    /**
     * Column indices of the stats table. WINS, LOSSES and UNFINISHED also index the three stored
     * counts of each STATS row, while TOTAL (3) and RATIO (4) are computed when drawn. TOTAL also
     * serves as the count of stored columns in the reset loop.
     */
    private static final int LOSSES = 1;
    public static final float LSUBMIT_H = 0.06f;
    public static final float LSUBMIT_S = 0.05f;
    public static final float LSUBMIT_W = 0.25f;
    public static final float MBUTTON_H = 0.07f;
    public static final float MBUTTON_S = 0.05f;
    public static final float MBUTTON_W = 0.3f;
    public static final float MEDIUM_Y = 0.08f;
    public static final float MENU_Y = 0.29f;
    public static final float MINXTOFWD = 0.5f;
    public static final float MINYTOJUMP = 0.2f;
    /**
     * Indices into activeMoves. A Pointer picks one of these when its touch starts, and NB_MOVES
     * sizes the array.
     */
    private static final int MOVE_JUMP = 2;
    private static final int MOVE_LEFT = 0;
    private static final int MOVE_RIGHT = 1;
    public static final float MULTIPLAYERS_Y = 0.08f;
    /**
     * Five table columns, matching the five CINFOS labels and the indices WINS through RATIO.
     */
    private static final int NBCOLS = 5;
    private static final float NBUTTON_H = 0.07f;
    private static final float NBUTTON_S = 0.05f;
    private static final float NBUTTON_W = 0.3f;
    private static final int NB_MOVES = 3;
    private static final float NCADRE_H = 0.28f;
    public static final float NOTYET_Y = 0.22f;
    public static final float ONEPLAYER_Y = 0.0f;
    public static final int PAUSEBORDER = Color.WHITE;
    public static final float PAUSE_H = 0.08f;
    public static final float PAUSE_Y = 0.02f;
    public static final float PBODYH = 0.05f;
    public static final float PBODYL = 0.0025f;
    public static final float PBODYM = 0.01f;
    public static final float PBODYW = 0.15f;
    public static final float PBODYX = 0.2f;
    public static final float PBODYY = 0.23f;
    public static final float PBUTTON_B = 0.003f;
    public static final float PBUTTON_H = 0.07f;
    public static final float PBUTTON_R = 0.01f;
    public static final float PBUTTON_S = 0.05f;
    public static final float PBUTTON_W = 0.3f;
    public static final float PCADRE_B = 0.006f;
    public static final float PCADRE_H = 0.38f;
    public static final float PCADRE_R = 0.03f;
    public static final float PCADRE_W = 0.4f;
    public static final float PCOLHH = 0.05f;
    public static final float PCOLHL = 0.0025f;
    public static final float PCOLHM = 0.0125f;
    public static final float PCOLHW = 0.15f;
    public static final float PCOLHX = 0.05f;
    public static final float PCOLHY = 0.23f;
    public static final float PHEADX = 0.05f;
    public static final float PHEADY = 0.18f;
    public static final float PROWHH = 0.05f;
    public static final float PROWHL = 0.0025f;
    public static final float PROWHM = 0.0125f;
    public static final float PROWHW = 0.15f;
    public static final float PROWHX = 0.2f;
    public static final float PROWHY = 0.18f;
    public static final float PTOTBH = 0.05f;
    public static final float PTOTBL = 0.0025f;
    public static final float PTOTBW = 0.15f;
    public static final float PTOTBX = 0.2f;
    public static final float PTOTHH = 0.05f;
    public static final float PTOTHL = 0.0025f;
    public static final float PTOTHW = 0.15f;
    public static final float PTOTHX = 0.05f;
    public static final float PTSCURRENT_H = 0.05f;
    public static final float PTSCURRENT_X = 0.7f;
    public static final float PTSMOINS_X = 0.65f;
    public static final float PTSPLUSMOINS_W = 0.05f;
    public static final float PTSPLUSMOINS_Y = 0.0025f;
    public static final float PTSPLUS_X = 0.75f;
    public static final float PTSTOWIN_H = 0.05f;
    public static final float PTSTOWIN_X = 0.17f;
    public static final float PTSTOWIN_Y = 0.18f;
    private static final int RATIO = 4;
    public static final float RBUTTON_H = 0.07f;
    public static final float RBUTTON_S = 0.05f;
    public static final float RBUTTON_W = 0.25f;
    public static final float RCADRE_B = 0.006f;
    public static final float RCADRE_H = 0.32f;
    public static final float RCADRE_R = 0.03f;
    public static final float RCADRE_W = 0.4f;
    private static final int RC_SIGN_IN = 9001;
    public static final int READYBORDER = Color.WHITE;
    public static final float READY_H = 0.08f;
    public static final float READY_Y = 0.02f;
    public static final float REMOVEAD_B = 0.003f;
    public static final float REMOVEAD_R = 0.005f;
    public static final float REMOVEAD_S = 0.035f;
    public static final float REMOVEAD_W = 0.04f;
    public static final float REPLAY_Y = 0.21f;
    /**
     * Request codes that tie onActivityResult and onRequestPermissionsResult back to the call that
     * started each request.
     */
    private static final int REQUEST_AUTHORIZE_BT = 4;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    public static final float RESCADRE_B = 0.006f;
    public static final float RESCADRE_H = 0.15f;
    public static final float RESCADRE_R = 0.03f;
    public static final float RESCADRE_W = 0.5f;
    public static final float RESET_H = 0.04f;
    public static final float RESET_X = 0.02f;
    public static final float RESET_Y = 0.02f;
    public static final float RESUME_Y = 0.13f;
    public static final float RSUBMIT_H = 0.06f;
    public static final float RSUBMIT_S = 0.05f;
    public static final float RSUBMIT_W = 0.3f;
    /**
     * Default number of points needed to win. A Bluetooth match always uses it, and exitGame then
     * reads the player's saved value back from the database.
     */
    public static final int SCORETOWIN = 6;
    public static final float SCORE_B = 0.002f;
    public static final float SCORE_H = 0.04f;
    public static final float SCORE_M = 0.01f;
    public static final float SCORE_P = 0.01f;
    public static final float SCORE_T = 0.008f;
    public static final float SCORE_X = 0.01f;
    public static final float SCORE_Y = 0.02f;
    public static final float SETBUTTON_W = 0.1f;
    public static final float SETBUTTON_X = 0.01f;
    public static final float SETBUTTON_Y = 0.01f;
    public static final float START_H = 0.06f;
    public static final float START_Y = 0.2f;
    public static final float TBODYH = 0.030000001f;
    public static final float TBODYX = 0.275f;
    public static final float TBODYY = 0.235f;
    public static final float TCADRE_B = 0.003f;
    public static final float TCOLHH = 0.025f;
    public static final float TCOLHX = 0.125f;
    public static final float TCOLHY = 0.2375f;
    public static final float TITLE_H = 0.075f;
    public static final float TITLE_Y = 0.07f;
    public static final float TJUMP_H = 0.06f;
    public static final float TMOVE_H = 0.03f;
    private static final int TOTAL = 3;
    public static final float TROWHH = 0.025f;
    public static final float TROWHX = 0.275f;
    public static final float TROWHY = 0.1875f;
    public static final float TTOTBH = 0.030000001f;
    public static final float TTOTBX = 0.275f;
    public static final float TTOTHH = 0.025f;
    public static final float TTOTHX = 0.125f;
    public static final int TUTOCOLOR = Color.WHITE;
    public static final float TUTORIAL_Y = 0.16f;
    private static final int UNFINISHED = 2;
    public static final float WAITING_H = 0.05f;
    public static final float WAITING_Y = 0.2f;
    private static final int WINS = 0;
    public static final float WIN_H = 0.08f;
    public static final float WIN_Y = 0.08f;
    public static final float YESNO_H = 0.05f;
    public static final float YESNO_W = 0.2f;
    /**
     * Set by a first back press during a Bluetooth match, so that a second press leaves; a touch
     * on the play area clears it again.
     */
    private static boolean backing;
    public static ScreenView.SButton bluetoothSettings;
    /**
     * True while the peer's invitation is on screen and the local player has not answered. While
     * it is set, Replay and Play send nothing.
     */
    private static boolean choseConnect;
    public static ScreenView.SButton connectDevice;
    public static ScreenView.SButton connectNo;
    public static ScreenView.SButton connectYes;
    /**
     * The running activity, used by static code for toasts, intents, permission checks and the
     * window.
     */
    public static Main ctx;
    public static ScreenView.SButton easy;
    private static Game game;
    public static ScreenView.SButton go;
    public static ScreenView.SButton googleLogout;
    public static float hSol;
    public static ScreenView.SButton hard;
    /**
     * True while this device owns the ball: sendGameData then includes the ball state, and
     * treatSync ignores incoming ball data. updateHostStatus keeps it true while the ball is on
     * the local half.
     */
    private static boolean host;
    /**
     * lastPriorityMessage is the last priority message accepted, used to spot resends.
     * lastReceivedMessage is the newest message processed, used to drop older timestamps. lastSync
     * holds the latest GAME message until the next tick applies it.
     */
    private static JSONObject lastPriorityMessage;
    private static JSONObject lastReceivedMessage;
    private static JSONObject lastSync;
    private static Difficulty level;
    public static ScreenView.SButton limitSetter;
    // Name of the connected device
    private static String mConnectedDeviceName;
    /**
     * The peer's Bluetooth address, used only as a tie-break in playerIsServer.
     */
    private static String mConnectedDeviceAddress;
    private static InterstitialAd mInterstitialAd;
    private static String mMyId;
    /**
     * Random draws exchanged in CONNECT messages to pick the host in playerIsServer. A draw is
     * kept while in a game, and setGameLost sets it to 0 for the winner and 1 for the loser, so a
     * rematch makes the loser host.
     */
    private static double mMyRandomScore;
    private static double mOpponentRandomScore;
    private static String mPlayerNick;
    public static ScreenView.SButton medium;
    public static ScreenView.SButton menu;
    private static MenuMode menuMode;
    private static boolean multiPlayers;
    /**
     * Handoff counters. myChangeHost is sent as HOSTCHANGE with the ball; otherChangeHost is the
     * highest such value accepted from the peer. It starts at -1, so the first tagged value, 0,
     * counts as newer.
     */
    private static int myChangeHost;
    private static int nbIAs;
    /**
     * Milliseconds left before the next sendGameData; each tick takes DT off it.
     */
    private static int nextSync;
    public static ScreenView.SButton notYet;
    public static ScreenView.SButton onePlayer;
    private static OnlineMode onlineMode;
    private static int otherChangeHost;
    private static boolean otherHost;
    /**
     * Sequence number stamped on each outgoing message that lacks one; resetNetwork sets it back
     * to 0.
     */
    private static int packetTimestamp;
    private static boolean pause;
    public static ScreenView.SButton playMulti;
    public static ScreenView.SButton player1Color;
    public static ScreenView.SButton player2Color;
    /**
     * The sent priority message still waiting for its acknowledgement. While it is set, updateGame
     * skips its tick body, invitations and answers are refused, and incoming GAME messages are not
     * applied.
     */
    private static JSONObject prioritaryMessage;
    public static ScreenView.SButton ptsMoins;
    public static ScreenView.SButton ptsPlus;
    public static ScreenView.SButton quickMatch;
    public static ScreenView.SButton replay;
    public static ScreenView.SButton resetNo;
    public static ScreenView.SButton resetStats;
    public static ScreenView.SButton resetYes;
    private static boolean resettingStats;
    public static ScreenView.SButton resume;
    public static ScreenView screen;
    public static ScreenView.SButton settings;
    /**
     * Milliseconds into the 1500 ms blink cycle of the "Touch to start" text.
     */
    private static int startBlink;
    public static ScreenView.SButton stats;
    public static ScreenView.SButton submitLimit;
    public static ScreenView.SButton tutorial;
    public static ScreenView.SButton twoPlayers;
    public static float wPub;
    /**
     * True from the moment Replay sends a rematch invitation at the end of a Bluetooth game until
     * the peer's answer arrives.
     */
    private static boolean waitingResponse;
    /**
     * Player who won the last point. That player serves the next point through game.startPoint
     * and, at game end, does the victory jumps.
     */
    private static Player winner;
    private static String mMyDeviceAddress;
    private static BluetoothState bluetoothState = BluetoothState.NOT_CONNECTED;
    // Local Bluetooth adapter
    private static BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private static BluetoothService mChatService = null;
    /**
     * True when a fresh interstitial should be requested at the next reInit; it is set again after
     * an ad is shown.
     */
    private static boolean adToLoad = true;
    /**
     * Runs the resend chain for priority messages. sendMessage empties it before starting a new
     * chain, and resetNetwork empties it too.
     */
    private static Handler resendHandler = new Handler();
    /**
     * Labels per difficulty, indexed with toInt(level). Its length decides how far below the
     * header the totals row of the stats table sits.
     */
    private static final String[] DIFFS = {"Easy", "Medium", "Hard"};
    /**
     * Score dots are drawn with the ball's radius.
     */
    public static final float SCORE_R = Ball.RAYON;
    public static final float SCORE_W = SCORE_R * 2;
    /**
     * The totals row starts just below the three difficulty rows: 3 × 0.05 + 0.23 = 0.38, where
     * PCOLHY is 0.23 and each body row (PBODYH) is 0.05 tall.
     */
    public static final float PTOTHY = DIFFS.length * 0.05f + 0.23f;
    public static final float TTOTHY = DIFFS.length * 0.05f + 0.2375f;
    public static final float PTOTBY = PTOTHY;
    public static final float TTOTBY = DIFFS.length * 0.05f + 0.235f;
    public static final int PCOLHB = Color.rgb(41, 62, 123);
    public static final int PCOLHC = Color.argb(178, 102, 140, 255);
    public static final int TCOLHC = Color.rgb(0, 0, 102);
    public static final int PROWHB = PCOLHB;
    public static final int PROWHC = Color.argb(0x99, 0, 0, 0xCC);
    public static final int TROWHC = Color.rgb(0xB2, 0xCC, 0xFF);
    public static final int PBODYB = PROWHB;
    public static final int PBODYC = Color.argb(153, 178, 204, 255);
    public static final int TBODYC = Color.rgb(0, 0, 160);
    public static final int PTOTHB = PBODYB;
    public static final int PTOTHC = Color.argb(178, 128, 204, 255);
    public static final int TTOTHC = TCOLHC;
    public static final int PTOTBB = PTOTHB;
    public static final int PTOTBC = Color.argb(178, 255, 255, 255);
    public static final int TTOTBC = Color.rgb(0, 0, 204);
    public static final int BGCOLOR1 = Color.rgb(91, 133, 255);
    public static final int BGCOLOR2 = Color.rgb(51, 102, 255);
    public static final int FLOORCOLOR = Color.rgb(0xB4, 0x8C, 0xA0);
    public static final int PAUSEBG = Color.rgb(102, 102, 255);
    public static final int READYBG = PAUSEBG;
    public static final int TUTOBGCOLOR = Color.argb(102, 0, 0, 0);
    public static final int BUTTONCOLOR = Color.rgb(34, 51, 138);
    public static final int BUTTONHCOLOR = Color.rgb(78, 116, 214);
    private static GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Database named "saves" at schema version 2, opened in initDB. The version matches the single
     * 1-to-2 step in its upgrade listener.
     */
    public static final Database DB = new Database("saves", 2);
    /**
     * Finished games since the last Bluetooth connecting or connected event. Its parity decides
     * whether an interstitial is shown after a game.
     */
    public static int gameCount = 0;
    /**
     * Sizes given on a 600-unit width are scaled to the unit width. The net is 6/600 = 0.01 wide
     * and 50/600 ≈ 0.083 tall, and XFILET = (1 − 0.01) / 2 = 0.495 centres it.
     */
    public static final float WFILET = toSlimeScreen(6);
    public static final float HFILET = toSlimeScreen(50);
    public static final float XFILET = (1 - WFILET) / 2;
    public static final float IFILET = (WFILET + 1) / 2;
    public static final float EYESIZE = toSlimeScreen(8);
    public static final float BLACKEYESIZE = toSlimeScreen(4);
    /**
     * Terrain height that separates jump touches (above it) from move touches. It is saved in
     * settings and set by dragging in SELECTING_LIMIT.
     */
    public static float minYToJump = MINYTOJUMP;
    public static Mode mode = Mode.MENU;
    /**
     * Main-thread handler that runs the updateGame tick chain; onDestroy empties it when the
     * activity finishes.
     */
    public static final Handler HANDLER = new Handler();
    /**
     * False until the first onLoad has built everything; later loads then only rebuild the buttons
     * and reload settings.
     */
    public static boolean updating = false;
    /**
     * Points needed to win the current game. The settings page keeps it within 1 to 9, which is
     * also the most dots the score row is laid out for.
     */
    public static int scoreToWin = SCORETOWIN;
    private static int score1 = 0;
    private static int score2 = 0;
    /**
     * State of the current point. endPoint is set while a point is over and the next is pending,
     * and endTime counts that pause down in ms. aEndPoint lets one sync go out during that pause,
     * and confirmingLose halts physics while the peer decides a ball that landed on its side.
     */
    private static boolean endPoint = false;
    private static boolean aEndPoint = false;
    private static boolean confirmingLose = false;
    private static int endTime = 0;
    /**
     * endGame is set once a side reaches scoreToWin. victoryTime runs the 2000 ms celebration,
     * nbJumps caps the winner's jumps at three, and continuing holds the tutorial's Ready popup on
     * screen.
     */
    private static boolean endGame = false;
    private static int victoryTime = 0;
    private static int nbJumps = 0;
    private static boolean continuing = false;
    /**
     * Count of Difficulty values, 3. STATS keeps one row per difficulty, holding the three stored
     * counts.
     */
    public static final int NBMODES = Difficulty.values().length;
    private static final int[][] STATS = new int[NBMODES][3];
    /**
     * Two slots; nbIAs says how many of them the loops use: 2 in the menu demo, 1 in a
     * single-player game, 0 in the tutorial and in Bluetooth play.
     */
    private static final IA[] IAs = new IA[2];
    /**
     * Colours cycled by the settings buttons in this order, wrapping from the last back to the
     * first.
     */
    public static final int[] PLAYERCOLORS = {
        Color.RED,
        Color.BLUE,
        Color.GREEN,
        Color.YELLOW,
        Color.CYAN,
        Color.rgb(0xFF, 0x80, 0),
        Color.BLACK,
        Color.rgb(153, 51, 0),
        Color.rgb(128, 0, 128),
        Color.WHITE,
        Color.rgb(0, 128, 0),
        Color.rgb(128, 0, 0),
        Color.MAGENTA,
        Color.GRAY
    };
    public static int colorPlayer1 = COLORPLAYER1;
    public static int colorPlayer2 = COLORPLAYER2;
    /**
     * pointers maps each live touch id to the Pointer it started. pointerEvents queues presses and
     * releases until updateEvents replays them on the next tick.
     */
    private static SparseArray<Pointer> pointers = new SparseArray<>();
    /**
     * Moves currently held, by MOVE_ index. Only updateEvents changes it, apart from the reset on
     * reload.
     */
    private static final boolean[] activeMoves = new boolean[NB_MOVES];
    private static ArrayList<Pointer> pointerEvents = new ArrayList<>();
    // The Handler that gets information back from the BluetoothService
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cases that return skip the redraw at the end.
            switch (msg.what) {
                // The service state is mirrored into bluetoothState. Entering CONNECTING or
                // CONNECTED resets gameCount, so the ad parity restarts with each connection.
                case Constants.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothService.STATE_NONE:
                        case BluetoothService.STATE_LISTEN:
                            bluetoothState = BluetoothState.NOT_CONNECTED;
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            bluetoothState = BluetoothState.CONNECTING;
                            gameCount = 0;
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            bluetoothState = BluetoothState.CONNECTED;
                            gameCount = 0;
                            resetNetwork();
                            // The device picker, if it is still open, is closed once the link is
                            // up.
                            Activity deviceList = DeviceListActivity.ctx;
                            if (deviceList != null) {
                                deviceList.finish();
                            }
                            break;
                        // An unknown state leaves bluetoothState unchanged and skips the redraw.
                        default:
                            return;
                    }
                    break;
                case Constants.MESSAGE_READ:
                    // arg1 is the number of valid bytes in the buffer, and only those are decoded.
                    // Text that isn't one complete JSON object is dropped without notice.
                    byte[] readBuf = (byte[]) msg.obj;
                    try {
                        treatNetworkResponse(new JSONObject(new String(readBuf, 0, msg.arg1)));
                    } catch (JSONException e) {}
                    return;
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    // Kept for the host tie-break in playerIsServer.
                    mConnectedDeviceAddress = msg.getData().getString(Constants.DEVICE_ADDRESS);
                    bluetoothState = BluetoothState.CONNECTED;
                    gameCount = 0;
                    break;
                case Constants.MESSAGE_TOAST:
                    Toast.makeText(
                            Main.ctx,
                            msg.getData().getString(Constants.TOAST),
                            Toast.LENGTH_SHORT).show();
                    return;
                default:
                    return;
            }
            updateScreen();
        }
    };

    /**
     * Converts a per-tick value to a per-second one: 2 per tick becomes 2 × 1000 / 40 = 50. dx
     * reverses it: 50 × 40 / 1000 = 2.
     */
    public static float DX(float dx) {
        return dx * 1000 / DT;
    }

    public static float dx(float dx) {
        return dx * DT / 1000f;
    }

    /**
     * Horizontal terrain and screen coordinates are the same; only the vertical axis is flipped.
     */
    public static float toScreenX(float x) {
        return x;
    }

    /**
     * Terrain y grows upward from the top of the hSol band at the bottom, while screen y grows
     * downward. With getRapportY() 0.6 and hSol 0.1, terrain 0 maps to 0.5 and terrain 0.2 maps to
     * 0.3.
     */
    public static float toScreenY(float y) {
        return screen.getRapportY() - hSol - y;
    }

    public static float toTerrainX(float x) {
        return x;
    }

    /**
     * Uses the same formula as toScreenY, so applying it twice gives the value back. It turns
     * touch positions into terrain heights.
     */
    public static float toTerrainY(float y) {
        return screen.getRapportY() - hSol - y;
    }

    /**
     * Converts a size on a 600-unit-wide scale to the unit width: 6 becomes 0.01.
     */
    public static float toSlimeScreen(float size) {
        return size / 600f;
    }

    /**
     * One tick in seconds: 40 / 1000 = 0.04.
     */
    public static float stepDt() {
        return DT / 1000f;
    }

    /**
     * Reads metrics through ctx, so it only works after onCreate has set it.
     */
    public static float dipToPixels(float dipValue) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Uses the default dark blue fill with a white border, and the lighter BUTTONHCOLOR fill for
     * the touched look.
     */
    public static ScreenView.SButton createButton(String label, float x, float y, float w, float h,
                                                  float border, float radius, float textSize) {
        return createButton(label, x, y, w, h, border, radius, textSize,
                            BUTTONCOLOR, Color.WHITE, BUTTONHCOLOR, Color.WHITE);
    }

    /**
     * Renders the normal and touched bitmaps once; the button then only swaps between them.
     */
    public static ScreenView.SButton createButton(String label, float x, float y, float w, float h,
                                                  float border, float radius, float textSize,
                                                  int color, int borderColor, int hColor,
                                                  int hBorderColor) {
        return screen.createButton(toFrame(label, w, h, border, radius, textSize, color, borderColor),
                                   toFrame(label, w, h, border, radius, textSize, hColor, hBorderColor),
                                   x, y);
    }

    /**
     * The bitmap is sized from the unit-width w and h through screen.toScreen. The frame is drawn
     * into it, and the label is laid over it in white.
     */
    public static Bitmap toFrame(String label, float w, float h, float border, float radius,
                                 float textSize, int color, int borderColor) {
        Bitmap bitmap = Bitmap.createBitmap(screen.toScreen(w), screen.toScreen(h),
                                            Bitmap.Config.ARGB_4444);
        screen.toFrame(0, 0, w, h, border, radius, color, borderColor).onDraw(new Canvas(bitmap));
        return screen.toTextButton(bitmap, screen.toText(label, textSize, Color.WHITE));
    }

    /**
     * Draws four border strips and then the fill inside them. With w 0.15 and border 0.0025, the
     * fill is 0.145 wide and starts 0.0025 in.
     */
    private static void addFrame(float x, float y, int borderColor, int color, float w, float h,
                                 float border) {
        screen.addRectangle(x, y, w, border, borderColor);
        screen.addRectangle(x, y, border, h, borderColor);
        screen.addRectangle(x, y + h - border, w, border, borderColor);
        screen.addRectangle(x + w - border, y, border, h, borderColor);
        screen.addRectangle(x + border, y + border, w - 2 * border, h - 2 * border, color);
    }

    /**
     * Factories for full-size menu buttons. Each x is (1 − width) / 2, so 0.25 with width 0.5
     * centres the button, and y is left at 0 for setY to place it before drawing.
     */
    public static ScreenView.SButton bluetoothButton(String label) {
        return Main.createButton(label, 0.25f, 0f, BBUTTON_W, BBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 BBUTTON_S);
    }

    public static ScreenView.SButton difficultyButton(String label) {
        return Main.createButton(label, 0.375f, 0f, DBUTTON_W, DBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 DBUTTON_S);
    }

    public static ScreenView.SButton googleButton(String label) {
        return Main.createButton(label, 0.325f, 0f, GBUTTON_W, GBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 GBUTTON_S);
    }

    public static ScreenView.SButton multimodeButton(String label) {
        return Main.createButton(label, 0.35f, 0f, MBUTTON_W, MBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 MBUTTON_S);
    }

    public static ScreenView.SButton nbPlayersButton(String label) {
        return Main.createButton(label, 0.35f, 0f, NBUTTON_W, NBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 NBUTTON_S);
    }

    /**
     * Popup buttons: updateScreen and dispPlayInvitation place them with setPos each time they are
     * shown.
     */
    public static ScreenView.SButton yesNoButton(String label) {
        return Main.createButton(label, 0f, 0f, YESNO_W, YESNO_H, PBUTTON_B, PBUTTON_R, 0.05f);
    }

    public static ScreenView.SButton readyButton(String label) {
        return Main.createButton(label, 0.375f, 0f, RBUTTON_W, RBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 RBUTTON_S);
    }

    public static ScreenView.SButton pauseButton(String label) {
        return Main.createButton(label, 0.35f, 0f, PBUTTON_W, PBUTTON_H, PBUTTON_B, PBUTTON_R,
                                 PBUTTON_S);
    }

    /**
     * Maps a level to the difficulty number used in the parties rows and as the DIFFS index. The
     * numbers match the rows inserted by the upgrade listener.
     */
    private static int toInt(Difficulty diff) {
        switch (diff) {
            case EASY:
                return 0;
            case MEDIUM:
                return 1;
            case HARD:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Colour buttons are built here on demand rather than in initButtons because their faces show
     * the current colours, which initSettings reads only after initButtons has run. initButtons
     * nulls them, so each rebuild recreates them.
     */
    private static void openSettings() {
        if (player1Color == null) {
            player1Color = screen.createButton(playerColorButton(1, colorPlayer1),
                                               playerColorButtonH(1, colorPlayer1),
                                               COLORSET1_X, 0.26999998f);
            player1Color.setOnClickListener(new ScreenView.OnClickListener() {
                @Override
                public void onClick(ScreenView.SButton sb) {
                    // indexOf returns -1 for a colour not in the list, so a stored colour outside
                    // it restarts at index 0. Otherwise BLUE at 1 moves to GREEN at 2, and GRAY at
                    // 13 wraps to 0.
                    colorPlayer1 = PLAYERCOLORS[(indexOf(PLAYERCOLORS, colorPlayer1) + 1) %
                            PLAYERCOLORS.length];
                    player1Color.setNormal(playerColorButton(1, colorPlayer1));
                    player1Color.setTouch(playerColorButtonH(1, colorPlayer1));
                }

                @Override
                public void onTouchDown(ScreenView.SButton sb, float x, float y) {}

                @Override
                public void onTouchMove(ScreenView.SButton sb, float x, float y) {}

                @Override
                public void onTouchUp(ScreenView.SButton sb, float x, float y) {}
            });
        }
        if (player2Color == null) {
            player2Color = screen.createButton(playerColorButton(2, colorPlayer2),
                                               playerColorButtonH(2, colorPlayer2),
                                               COLORSET2_X, 0.26999998f);
            player2Color.setOnClickListener(new ScreenView.OnClickListener() {
                @Override
                public void onClick(ScreenView.SButton sb) {
                    colorPlayer2 = PLAYERCOLORS[(indexOf(PLAYERCOLORS, colorPlayer2) + 1) %
                            PLAYERCOLORS.length];
                    player2Color.setNormal(playerColorButton(2, colorPlayer2));
                    player2Color.setTouch(playerColorButtonH(2, colorPlayer2));
                }

                @Override
                public void onTouchDown(ScreenView.SButton sb, float x, float y) {}

                @Override
                public void onTouchMove(ScreenView.SButton sb, float x, float y) {}

                @Override
                public void onTouchUp(ScreenView.SButton sb, float x, float y) {}
            });
        }
        menuMode = MenuMode.SETTINGS;
        updateScreen();
    }

    /**
     * Fills STATS from the parties table, using each row's difficulty column as the index. The
     * do-while reads before moving, so it expects DB.select to return a cursor already on its
     * first row.
     */
    private static void openStats() {
        if (CINFOS == null) {
            // Labels of the stats table columns, in the order of the WINS to RATIO indices.
            CINFOS = new String[]{"Wins", "Losses", "Unfinished", "Total", "Win \\%"};
        }
        Cursor cursor = DB.select("parties", new String[]{"difficulty", "wins", "losses",
                "unfinished"});
        do {
            STATS[cursor.getInt(0)][WINS] = cursor.getInt(1);
            STATS[cursor.getInt(0)][LOSSES] = cursor.getInt(2);
            STATS[cursor.getInt(0)][UNFINISHED] = cursor.getInt(3);
        } while (cursor.moveToNext());
        cursor.close();
        menuMode = MenuMode.STATS;
        updateScreen();
    }

    /**
     * Two players goes straight into Bluetooth setup; one player opens the difficulty choice.
     */
    private static void selectNbPlayers(boolean multi) {
        if (multi) {
            openBluetooth();
        } else {
            menuMode = MenuMode.SELECTING_DIFFICULTY;
        }
        updateScreen();
    }

    /**
     * Percentage of decided games won, leaving unfinished games out. Three wins and one loss give
     * round(300 / 4) = 75, and no decided games give "-".
     */
    private static String toRatio(int nb1, int nb2) {
        int tot = nb1 + nb2;
        return tot > 0 ? String.valueOf(Math.round(nb1 * 100f / tot)) : "-";
    }

    /**
     * The general table's tutorial flag stays non-zero until Go is pressed after a tutorial, so
     * the first game played at any level is preceded by the tutorial. Like openStats, it reads the
     * cursor without moving it first.
     */
    private static void selectDifficulty(Difficulty diff) {
        level = diff;
        Cursor cursor = DB.select("general", new String[]{"tutorial"});
        int tutorialPending = cursor.getInt(0);
        cursor.close();
        if (tutorialPending == 0) {
            startGame();
        } else {
            startTutorial();
        }
    }

    /**
     * Normal face with a white border; playerColorButtonH gives the touched face a black border.
     */
    private static Bitmap playerColorButton(int playerNum, int color) {
        return toFrame("P" + playerNum, COLORSET_W, COLORSET_H, COLORSET_L, COLORSET_R, COLORSET_S,
                       color, Color.WHITE);
    }

    private static Bitmap playerColorButtonH(int playerNum, int color) {
        return toFrame("P" + playerNum, COLORSET_W, COLORSET_H, COLORSET_L, COLORSET_R, COLORSET_S,
                       color, Color.BLACK);
    }

    /**
     * Builds every button with its click handler and registers the images that are drawn by key.
     * onLoad calls it on each load, so all buttons are replaced each time.
     */
    private static void initButtons() {
        resume = pauseButton("Resume");
        resume.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                unPause();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        replay = pauseButton("Replay");
        replay.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                // In a Bluetooth match, Replay sends a rematch invitation unless the peer's own
                // invitation is already on screen, then waits for the answer.
                if (multiPlayers) {
                    if (!choseConnect && sendInvitation()) {
                        waitingResponse = true;
                        updateScreen();
                    }
                } else {
                    // Leaving a single-player game before its end counts it as unfinished for the
                    // current level.
                    if (!endGame) {
                        DB.sqlQuery("UPDATE `parties` SET unfinished=unfinished+1 " +
                                    "WHERE difficulty=" + toInt(level));
                    }
                    pause = false;
                    reInit();
                }
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        menu = pauseButton("Main menu");
        menu.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                // Leaves the game with pause cleared, so the menu demo runs at once.
                pause = false;
                exitGame();
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });

        // The touched settings image is also stored under IC_SETTINGS; updateScreen draws it as a
        // fixed marker while the settings page is open.
        Bitmap normal = screen.toImage(R.drawable.butt_settings, SETBUTTON_W);
        Bitmap touch = screen.toImage(R.drawable.butt_settings_h, SETBUTTON_W);
        screen.addImage(IC_SETTINGS, touch);
        settings = screen.createButton(normal, touch, SETBUTTON_X, SETBUTTON_Y);
        settings.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                openSettings();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });

        // Same for stats, placed at the right edge: 0.89 plus the 0.1 width leaves 0.01.
        normal = screen.toImage(R.drawable.butt_stats, SETBUTTON_W);
        touch = screen.toImage(R.drawable.butt_stats_h, SETBUTTON_W);
        screen.addImage(IC_STATS, touch);
        stats = screen.createButton(normal, touch, 0.89f, SETBUTTON_Y);
        stats.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                openStats();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });

        // There is no bound here: updateScreen shows this button only while scoreToWin > 1, and
        // ptsPlus only while it is < 9. Neither handler redraws; the next tick's updateScreen
        // shows the new value.
        ptsMoins = screen.createButton(
                R.drawable.butt_flecheg, R.drawable.butt_flecheg_h, PTSPLUSMOINS_W, 0.59999996f,
                0.1825f);
        ptsMoins.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                scoreToWin--;
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        ptsPlus = screen.createButton(
                R.drawable.butt_fleched, R.drawable.butt_fleched_h, PTSPLUSMOINS_W, PTSPLUS_X,
                0.1825f);
        ptsPlus.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                scoreToWin++;
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        player1Color = null;
        player2Color = null;
        // Switches to the mode where touches move the jump limit; Submit returns to settings.
        limitSetter = Main.createButton("Set...", LIMITSET_X, 0.3425f,
                                        LBUTTON_W, LBUTTON_H, PBUTTON_B, PBUTTON_R, LBUTTON_S);
        limitSetter.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                menuMode = MenuMode.SELECTING_LIMIT;
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });

        // Terrain height 0 is the top of the floor band, and the Submit button is centred in that
        // band. With getRapportY() 0.6 and hSol 0.1, firstY is 0.5 and the button's y is 0.5 +
        // (0.1 − 0.06) / 2 = 0.52.
        float firstY = toTerrainY(0);
        submitLimit = Main.createButton(
                "Submit", 0.375f, firstY + (screen.getRapportY() - firstY - LSUBMIT_H) / 2,
                LSUBMIT_W, LSUBMIT_H, PBUTTON_B, PBUTTON_R, LSUBMIT_S);
        submitLimit.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                menuMode = MenuMode.SETTINGS;
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Cursor images, drawn at both screen edges on the limit line.
        screen.addImage(CUR_LIMIT1, R.drawable.cursor_limit_left, LCURSOR_W);
        screen.addImage(CUR_LIMIT2, R.drawable.cursor_limit_right, LCURSOR_W);
        easy = difficultyButton("Easy");
        easy.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                selectDifficulty(Difficulty.EASY);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        medium = difficultyButton("Medium");
        medium.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                selectDifficulty(Difficulty.MEDIUM);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        hard = difficultyButton("Hard");
        hard.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                selectDifficulty(Difficulty.HARD);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        onePlayer = nbPlayersButton("1 player");
        onePlayer.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                selectNbPlayers(false);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        twoPlayers = nbPlayersButton("2 players");
        twoPlayers.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                selectNbPlayers(true);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // The tutorial is always single-player at EASY, so pressing Go afterwards starts an EASY
        // game.
        tutorial = nbPlayersButton("Tutorial");
        tutorial.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                multiPlayers = false;
                level = Difficulty.EASY;
                startTutorial();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Opens the device picker; its result comes back through onActivityResult to
        // connectDevice.
        connectDevice = bluetoothButton("Connect to a device");
        connectDevice.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                Intent serverIntent = new Intent(ctx, DeviceListActivity.class);
                ctx.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Opens the system Bluetooth settings screen by explicit component, in a new task.
        bluetoothSettings = bluetoothButton("Bluetooth settings");
        bluetoothSettings.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Sends an invitation and waits in WAITING_RESPONSE, where a positive CONNECT reply starts
        // the match. Nothing is sent while the peer's invitation is showing.
        playMulti = difficultyButton("Play");
        playMulti.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                if (!choseConnect) {
                    if (sendInvitation()) {
                        bluetoothState = BluetoothState.WAITING_RESPONSE;
                        updateScreen();
                    }
                }
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        resetYes = yesNoButton("Yes");
        resetYes.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                // Clears both the table and the in-memory copy, so the stats page shows zeros
                // without reading the database again. j runs up to TOTAL (3), the number of stored
                // columns.
                DB.sqlQuery("UPDATE `parties` SET wins=0, losses=0, unfinished=0");
                resettingStats = false;
                for (int i = 0; i < NBMODES; i++) {
                    for (int j = 0; j < TOTAL; j++) {
                        STATS[i][j] = 0;
                    }
                }
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        resetNo = yesNoButton("No");
        resetNo.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                resettingStats = false;
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Centred in the floor band, like submitLimit.
        resetStats = Main.createButton("Reset stats", 0.35f, firstY + (screen.getRapportY() - firstY - RSUBMIT_H) / 2,
                                       RSUBMIT_W, RSUBMIT_H, PBUTTON_B, PBUTTON_R, RSUBMIT_S);
        resetStats.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                resettingStats = true;
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        // Answers to the peer's invitation; both send a priority CONNECT message.
        connectYes = yesNoButton("Yes");
        connectYes.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                acceptInvitation();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        connectNo = yesNoButton("No");
        connectNo.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                denyInvitation();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        go = readyButton("Go !");
        go.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                // Clears the pending-tutorial flag for good, then starts a game at the chosen
                // level.
                DB.sqlQuery("UPDATE `general` SET tutorial=0");
                startGame();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        notYet = readyButton("Not yet");
        notYet.setOnClickListener(new ScreenView.OnClickListener() {
            @Override
            public void onClick(ScreenView.SButton sb) {
                // Hides the Ready popup; the next tick then starts the new point that was waiting
                // on this flag.
                continuing = false;
                updateScreen();
            }

            @Override
            public void onTouchDown(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchMove(ScreenView.SButton sb, float x, float y) {
            }

            @Override
            public void onTouchUp(ScreenView.SButton sb, float x, float y) {
            }
        });
        screen.addImage(IC_BLUETOOTH, R.drawable.ic_bluetooth, 0.05f);
        screen.addImage(IC_GOOGLE, R.drawable.ic_google, 0.05f);
    }

    private static void showGameError() {
        Toast.makeText(ctx, mode == Mode.GAME ? "Device connection was lost" : "Network error",
                       Toast.LENGTH_SHORT).show();
    }

    /**
     * Linear search; returns -1 when the value is absent.
     */
    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates the game, wires the ball's collision listener, sets up two IA objects and enters the
     * menu demo. It runs once, on the first load.
     */
    private static void initGame() {
        game = new Game();
        game.getBall().setSensor(new Ball.CollisionListener() {
            @Override
            public void onCollideFloor() {
                // A floor hit in the tutorial never scores. Landing on the right half (left ≥ 0.5)
                // shows the Ready popup after 1000 ms, anything else restarts after 200 ms, and
                // player one always serves.
                if (mode == Mode.TUTORIAL) {
                    int delay;
                    // Ball landing on the opponent's side ends the tutorial
                    if (game.getBall().getLeft() >= 0.5f) {
                        continuing = true;
                        delay = 1000;
                    } else {
                        delay = 200;
                    }
                    setEndPoint(delay);
                    winner = game.playerOne();
                } else if (multiPlayers && !(game.getBall().getLeft() < 0.5f)) {
                    // The opponent's device decides points on its own side
                    confirmingLose = true;
                } else {
                    // Outside the tutorial, and unless the peer decides it, the point is settled
                    // here from the ball's side.
                    setGameLost();
                }
            }

            @Override
            public void onCollideNet() {}

            @Override
            public void onCollidePlayer(Player player) {
                // Any player touch makes each active IA object call reThink.
                for (int i = 0; i < nbIAs; i++) {
                    IAs[i].reThink();
                }
            }

            @Override
            public void onCollideWall() {}
        });
        game.init();
        IA.init();
        // Both demo IA objects play at HARD; startGame later sets the first one to the chosen
        // level.
        IAs[0] = new IA();
        IAs[1] = new IA();
        for (IA ia : IAs) {
            ia.setLevel(Difficulty.HARD);
        }
        nbIAs = 2;
        initMenu();
    }

    /**
     * Requires DB to be open, and reads the cursor's first row as selectDifficulty does.
     */
    private static void initSettings() {
        Cursor cursor = DB.select("general", new String[]{
                "scoreToWin", "colorPlayer1", "colorPlayer2", "minYToJump"});
        scoreToWin = cursor.getInt(0);
        colorPlayer1 = cursor.getInt(1);
        colorPlayer2 = cursor.getInt(2);
        minYToJump = cursor.getFloat(3);
        cursor.close();
    }

    /**
     * A new database gets the version 1 table with the tutorial flag set, then the same version 2
     * steps an upgrading one gets, so both end with the same schema.
     */
    private void initDB() {
        DB.setContext(this);
        DB.setInitListener(new Database.InitListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE `general` (`tutorial` BIT)");
                db.execSQL("INSERT INTO `general` VALUES(1)");
                onUpgrade(db, 1, 2);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Adds the settings columns and fills them with starting values. It then creates
                // parties with one zero row per difficulty number, 0 to NBMODES − 1, matching
                // toInt.
                db.execSQL("ALTER TABLE `general` ADD `scoreToWin` TINYINT");
                db.execSQL("ALTER TABLE `general` ADD `colorPlayer1` INT");
                db.execSQL("ALTER TABLE `general` ADD `colorPlayer2` INT");
                db.execSQL("ALTER TABLE `general` ADD `minYToJump` FLOAT");
                db.execSQL("UPDATE `general` SET scoreToWin=6,colorPlayer1=-65536,colorPlayer2=-16776961,minYToJump=0.2");
                db.execSQL("CREATE TABLE `parties` (`difficulty` TINYINT, `wins` INT, `losses` INT, `unfinished` INT)");
                for (int mode = 0; mode < NBMODES; mode++) {
                    db.execSQL("INSERT INTO `parties` VALUES (" + mode + ",0,0,0)");
                }
            }
        });
        DB.open();
    }

    /**
     * Starts the Mobile Ads SDK. The completion callback does nothing; ads are requested later, in
     * reInit.
     */
    public static void loadAd(Main activity) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request other than enabling Bluetooth is treated as the device picker, and a
        // connection is made only when it returned RESULT_OK.
        if (requestCode != REQUEST_ENABLE_BT) {
            // When DeviceListActivity returns with a device to connect
            if (resultCode == RESULT_OK) {
                connectDevice(data);
            }
        } else if (resultCode == RESULT_OK) {
            // Bluetooth is now enabled, so set up a chat session
            setupChat();
        } else {
            // Refusing to enable Bluetooth returns to the player-count menu.
            Toast.makeText(this, "You must enable bluetooth to play in this mode",
                           Toast.LENGTH_LONG).show();
            menuMode = MenuMode.SELECTING_NBPLAYERS;
            updateScreen();
        }
    }

    /**
     * Connection progress arrives later on mHandler as state-change messages.
     */
    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device);
    }

    /**
     * The BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions exist only from API level S, so
     * older systems pass; otherwise both must be granted.
     */
    private boolean btPermissionsOk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back steps up one menu level and saves settings when leaving them. It leaves the activity
     * only from TOUCH_TO_START.
     */
    @Override
    public void onBackPressed() {
        switch (mode) {
            case MENU:
                switch (menuMode) {
                    case SELECTING_LIMIT:
                        menuMode = MenuMode.SETTINGS;
                        break;
                    case TOUCH_TO_START:
                        super.onBackPressed();
                        updateScreen();
                        return;
                    case STATS:
                        if (resettingStats) {
                            resettingStats = false;
                            updateScreen();
                            return;
                        }
                        menuMode = MenuMode.TOUCH_TO_START;
                        break;
                    case SETTINGS:
                        // Settings are written only here, when Back leaves the page.
                        DB.sqlQuery("UPDATE `general` SET scoreToWin=" + scoreToWin + ",colorPlayer1="
                                    + colorPlayer1 + ",colorPlayer2=" + colorPlayer2 + ",minYToJump=" + minYToJump);
                        menuMode = MenuMode.TOUCH_TO_START;
                        break;
                    case SELECTING_NBPLAYERS:
                        menuMode = MenuMode.TOUCH_TO_START;
                        break;
                    case SELECTING_BLUETOOTH:
                        // With the peer's invitation showing, Back declines it and stays.
                        // Otherwise it shuts the link and falls through to the player-count menu.
                        if (choseConnect) {
                            denyInvitation();
                            updateScreen();
                            return;
                        }
                        exitNetwork();
                        // fall through
                    case SELECTING_DIFFICULTY:
                        menuMode = MenuMode.SELECTING_NBPLAYERS;
                        break;
                    default:
                        updateScreen();
                        return;
                }
                break;
            case TUTORIAL:
                backMenu();
                return;
            case GAME:
                // After the end countdown, Back does nothing during the 2000 ms victory run,
                // declines a rematch invitation if one is showing, and otherwise leaves the game.
                if (endGame && endTime <= 0) {
                    if (victoryTime > 0) {
                        return;
                    }
                    if (multiPlayers && choseConnect) {
                        denyInvitation();
                        return;
                    }
                } else {
                    // During play, Back toggles pause in single player. In a Bluetooth match it
                    // needs two presses, the first only showing a warning.
                    if (!multiPlayers) {
                        pause = !pause;
                        break;
                    }
                    if (!backing) {
                        backing = true;
                        Toast.makeText(
                                this, "Press once again to exit game.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                exitGame();
                return;
            default:
                return;
        }
        updateScreen();
    }

    /**
     * Refused while an earlier priority message is unacknowledged. A new random draw is made only
     * outside a game, so a rematch keeps the 0 or 1 set by setGameLost; the peer's draw was stored
     * when its invitation arrived.
     */
    private static boolean acceptInvitation() {
        if (prioritaryMessage != null) {
            return false;
        }
        JSONObject message = new JSONObject();
        if (mode != Mode.GAME) {
            mMyRandomScore = Math.random();
        }
        try {
            message.put(JConst.Key.MODE, JConst.Value.CONNECT);
            message.put(JConst.Key.RESPONSE, JConst.Value.TRUE);
            message.put(JConst.Key.RAND_SCORE, mMyRandomScore);
        } catch (JSONException e) {}
        // Starts the match at once; the peer starts when this CONNECT arrives, since it is waiting
        // for it.
        sendMessage(message, true);
        choseConnect = false;
        startMulti();
        return true;
    }

    /**
     * Sends the same message with RESPONSE false; the peer shows a refusal toast and stays where
     * it is.
     */
    private static boolean denyInvitation() {
        if (prioritaryMessage != null) {
            return false;
        }
        JSONObject message = new JSONObject();
        if (mode != Mode.GAME) {
            mMyRandomScore = Math.random();
        }
        try {
            message.put(JConst.Key.MODE, JConst.Value.CONNECT);
            message.put(JConst.Key.RESPONSE, JConst.Value.FALSE);
            message.put(JConst.Key.RAND_SCORE, mMyRandomScore);
        } catch (JSONException e) {}
        sendMessage(message, true);
        choseConnect = false;
        updateScreen();
        return true;
    }

    /**
     * The message is identical to an acceptance. A peer that is itself waiting takes it as the
     * answer and starts, while any other peer shows it as an invitation. So two devices pressing
     * Play together both start.
     */
    private static boolean sendInvitation() {
        if (prioritaryMessage != null) {
            return false;
        }
        JSONObject message = new JSONObject();
        if (mode != Mode.GAME) {
            mMyRandomScore = Math.random();
        }
        try {
            message.put(JConst.Key.MODE, JConst.Value.CONNECT);
            message.put(JConst.Key.RESPONSE, JConst.Value.TRUE);
            message.put(JConst.Key.RAND_SCORE, mMyRandomScore);
        } catch (JSONException e) {}
        sendMessage(message, true);
        return true;
    }

    /**
     * Completes a rematch this device asked for, storing the peer's draw before the host is
     * chosen.
     */
    private static void confirmConnection(JSONObject message) throws JSONException {
        mOpponentRandomScore = message.getDouble(JConst.Key.RAND_SCORE);
        startMulti();
    }

    /**
     * Text width is estimated at 0.028 of the screen per character. Past 1 / 0.028 ≈ 35.7
     * characters, it keeps (int) 35.71 − 3 = 32 characters plus "...", so a 40-character line
     * shows 35. The popup is at least 0.48 wide and centred, with Yes and No at its inner edges.
     */
    private static void dispPlayInvitation(String message) {
        String text;
        // Truncate messages too wide for the popup
        if (message.length() * 0.028f > 1) {
            text = message.substring(0, (int) 35.714283f - 3) + "...";
        } else {
            text = message;
        }
        float w = screen.toRatio(screen.toText(text, CONNECT_H, Color.WHITE).getW()) + 0.04f;
        if (w < 0.48000002f) {
            w = 0.48000002f;
        }
        float x = (1 - w) / 2;
        float y = (screen.getRapportY() - COCADRE_H) / 2;
        screen.addFrame(x, y, w, COCADRE_H, COCADRE_B, COCADRE_R, PAUSEBG, PAUSEBORDER);
        screen.addText(0.5f, y + 0.02f, text, CONNECT_H, Color.WHITE, 1);
        float buttonsY = y + COCADRE_H - YESNO_H - 0.02f;
        connectYes.setPos(x + 0.02f, buttonsY);
        screen.addDrawable(connectYes);
        connectNo.setPos(x + w - YESNO_W - 0.02f, buttonsY);
        screen.addDrawable(connectNo);
    }

    /**
     * With the permissions and an adapter, it starts the service when Bluetooth is on or asks the
     * user to turn it on, and opens the Bluetooth page either way. Without the permissions, it
     * asks the system for them only when no rationale is due; otherwise it only shows a toast.
     */
    private static void openBluetooth() {
        if (ctx.btPermissionsOk()) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                Toast.makeText(ctx, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mBluetoothAdapter.isEnabled()) {
                // The service is created once and reused, but start is called on every entry.
                if (mChatService == null) {
                    setupChat();
                }
                mChatService.start();
            } else {
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ctx.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            choseConnect = false;
            menuMode = MenuMode.SELECTING_BLUETOOTH;
            onlineMode = OnlineMode.BLUETOOTH;
        } else if (!ctx.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)
                && !ctx.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
            ctx.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN}, REQUEST_AUTHORIZE_BT);
        } else {
            Toast.makeText(ctx, "You must authorize bluetooh to play in this mode",
                           Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_AUTHORIZE_BT) {
            return;
        }
        // Only the first result is checked; granting it reruns openBluetooth.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openBluetooth();
        } else {
            Toast.makeText(ctx, "You must authorize bluetooh to play in this mode",
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A touch is classified once, when it starts; later finger movement doesn't change its kind.
     */
    public static class Pointer {
        final int move;
        boolean pressed;

        Pointer(float x, float y) {
            // At or below minYToJump the touch moves toward its half of the screen; above it, the
            // touch jumps. With minYToJump 0.2, a touch at height 0.3 jumps, and one at height 0.1
            // with x 0.7 moves right.
            move = !(y > minYToJump) ? x < 1 / 2f ? MOVE_LEFT : MOVE_RIGHT : MOVE_JUMP;
            pressed = true;
        }

        /**
         * Compares only the kind of move.
         */
        public boolean equals(Pointer pointer) {
            return this.move == pointer.move;
        }
    }

    /**
     * Registers the touch and load listeners; all game setup waits for the first onLoad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ctx = this;
        loadAd(this);
        screen = findViewById(R.id.screen);
        screen.setOnMultiTouchListener(new ScreenView.OnMultiTouchListener() {
            @Override
            public boolean onMouseDown(int id, float x, float y) {
                // Touch coordinates arrive raw and are converted with screen.toRatio where needed;
                // setMinJumpY converts its own.
                float ratio = screen.getRapportY();
                switch (mode) {
                    case MENU:
                        switch (menuMode) {
                            case SELECTING_LIMIT:
                                Main.setMinJumpY(y);
                                return true;
                            case TOUCH_TO_START:
                                // Any touch on the title page opens the player-count menu.
                                menuMode = MenuMode.SELECTING_NBPLAYERS;
                                updateScreen();
                                break;
                            case STATS:
                                if (Main.resettingStats) {
                                    x = screen.toRatio(x);
                                    y = screen.toRatio(y);
                                    // Matches the reset popup drawn in updateScreen: 0.25 to 0.75
                                    // across, centred vertically.
                                    float yLo = (screen.getRapportY() - RESCADRE_H) / 2;
                                    // Touching outside the popup cancels the reset
                                    if (x <= 0.25f || x >= 0.75f ||
                                        y <= yLo || y >= yLo + RESCADRE_H) {
                                        Main.resettingStats = false;
                                        updateScreen();
                                    }
                                }
                                return false;
                            default:
                                break;
                        }
                        return false;
                    case TUTORIAL:
                    case GAME:
                        // While the Ready popup is up, touches don't start moves.
                        if (continuing) {
                            return true;
                        }
                        backing = false;
                        x = screen.toRatio(x);
                        y = screen.toRatio(y);
                        if (pause) {
                            // A tap outside the pause frame, which spans 0.3 to 0.7 across,
                            // resumes the game.
                            if (x < 0.3f || y < (ratio - PCADRE_H) / 2 || x > 0.7f
                                    || y > (ratio + PCADRE_H) / 2) {
                                unPause();
                            }
                            return true;
                        }
                        // Registered by touch id so its release can find it, and queued for the
                        // next tick.
                        Pointer pointer = new Pointer(toTerrainX(x), toTerrainY(y));
                        pointers.put(id, pointer);
                        pointerEvents.add(pointer);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onMouseMove(int id, float x, float y) {
                switch (mode) {
                    case MENU:
                        switch (menuMode) {
                            case SELECTING_LIMIT:
                                Main.setMinJumpY(y);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onMouseUp(int id, float x, float y) {
                switch (mode) {
                    case MENU:
                        switch (menuMode) {
                            case SELECTING_LIMIT:
                                Main.setMinJumpY(y);
                                break;
                            default:
                                break;
                        }
                        break;
                    case TUTORIAL:
                    case GAME:
                        Pointer pointer = pointers.get(id);
                        if (pointer != null) {
                            // The same Pointer is queued again with pressed false, so updateEvents
                            // clears its move.
                            pointer.pressed = false;
                            pointerEvents.add(pointer);
                            pointers.remove(id);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        screen.setOnLoadListener(new ScreenView.OnLoadListener() {
            @Override
            public void onLoad(ScreenView view, int width, int height) {
                // The floor band is 50 dp tall and wPub is 320 dp, both converted to the unit
                // width.
                hSol = screen.toRatio(dipToPixels(50));
                wPub = screen.toRatio(dipToPixels(320));
                if (updating) {
                    // On a reload, held moves and touches from before are dropped, so nothing
                    // stays pressed.
                    pointers.clear();
                    pointerEvents.clear();
                    for (int i = 0; i < NB_MOVES; i++) {
                        activeMoves[i] = false;
                    }
                    screen.resetTouchScreen();
                    initButtons();
                    initSettings();
                    // initButtons dropped the colour buttons, which openSettings builds again.
                    if (mode == Mode.MENU && menuMode == MenuMode.SETTINGS) openSettings();
                    else updateScreen();
                } else {
                    // Order matters. The game must exist before its menu state, hSol must be set
                    // before initButtons places buttons relative to the floor, and the database must
                    // be open before settings are read from it. updateGame() starts the loop
                    // exactly once.
                    initGame();
                    initButtons();
                    initDB();
                    initSettings();
                    updateGame();
                    updating = true;
                }
            }
        });
    }

    /**
     * A Bluetooth match in progress keeps running in the background; everything else is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mode != Mode.GAME || !multiPlayers) {
            pause = true;
        }
    }

    private static void updateGame() {
        if (!pause && prioritaryMessage == null) {
            // At most one peer update is applied per tick, the newest, and none during the pause
            // after a point.
            if (multiPlayers && lastSync != null && !endPoint) {
                try {
                    treatSync();
                } catch (JSONException je) {}
                lastSync = null;
            }
            // In the menu, both players are driven by IA objects.
            boolean oneP = mode == Mode.MENU;
            if (endPoint) {
                if (endTime <= 0) {
                    if (!continuing) {
                        if (endGame) {
                            // winner.jump() returning true counts a jump, up to three during the
                            // celebration.
                            if (nbJumps < 3 && winner.jump()) {
                                nbJumps++;
                            }
                            if (victoryTime > 0) {
                                game.playerOne()
                                        .move(game);
                                game.playerTwo()
                                        .move(game);
                                winner.move(game);
                                victoryTime -= DT;
                            }
                        } else {
                            // The pause is over: the next point starts, served by its winner, with
                            // the IA objects reset.
                            endPoint = false;
                            aEndPoint = true;
                            confirmingLose = false;
                            for (int i = 0; i < nbIAs; i++) {
                                IAs[i].newPoint();
                            }
                            game.startPoint(winner);
                        }
                    }
                } else {
                    endTime -= DT;
                }
            } else {
                if (mode != Mode.TUTORIAL && nbIAs > 0) {
                    IAs[0].prepareMove(game);
                }
                if (oneP) {
                    // In the menu the first player is driven by the second IA on a mirrored game
                    Game mirrored = game.mirror();
                    IAs[1].prepareMove(mirrored);
                    // The values read from the mirrored player two are copied back onto player
                    // one, with DX negated to undo the left-right flip.
                    game.playerOne()
                            .setDX(-mirrored.playerTwo()
                                           .getDX());
                    if (mirrored.playerTwo()
                            .isJumping()) {
                        game.playerOne()
                                .jump();
                    }
                    game.playerOne()
                            .setDY(mirrored.playerTwo()
                                           .getDY());
                } else {
                    // Outside the menu, player one follows the queued touches.
                    updateEvents();
                }
                // While the peer decides a ball on its side, physics stand still.
                if (!confirmingLose) {
                    float elapsedTime = game.move();
                    for (int i = 0; i < nbIAs; i++) {
                        IAs[i].updateStatus(elapsedTime);
                    }
                }
            }
            if (oneP) {
                // Advances by the same scaled delay the loop waits, so the text is visible for
                // about half of each 1.5 s cycle.
                startBlink += Math.round(game.getDT() * DT);
                if (startBlink >= 1500) {
                    startBlink -= 1500;
                }
            }
            // Syncs every 100 ms of ticks: with DT 40, nextSync goes 100, 60, 20, −20, so every
            // third tick sends. After a point only one send goes out (aEndPoint), and this side
            // then gives up the ball and raises myChangeHost.
            if (multiPlayers && (!endPoint || aEndPoint)) {
                nextSync -= DT;
                if (nextSync <= 0) {
                    sendGameData();
                    if (endPoint) {
                        aEndPoint = false;
                        host = false;
                        otherHost = true;
                        myChangeHost++;
                    }
                }
            }
            updateScreen();
        }
        // The loop reschedules itself even while paused or waiting for an ack, so the tick chain
        // only stops when the app is left for good (onDestroy). The delay is DT ms scaled by
        // game.getDT(), for example 40 ms at a factor of 1.
        HANDLER.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        updateGame();
                    }
                }, Math.round(game.getDT() * DT)
        );
    }

    /**
     * Replays queued presses and releases in order. Pressing one direction cancels the other, so
     * the latest press wins; releasing it leaves neither held, even if the first finger is still
     * down.
     */
    private static void updateEvents() {
        for (Pointer pointer : pointerEvents) {
            if (activeMoves[pointer.move] = pointer.pressed) {
                if (pointer.move == MOVE_LEFT) {
                    activeMoves[MOVE_RIGHT] = false;
                } else if (pointer.move == MOVE_RIGHT) {
                    activeMoves[MOVE_LEFT] = false;
                }
            }
        }
        Player controlled = game.playerOne();
        // Stops the player first and reapplies the held moves, so a released move takes effect on
        // this tick.
        controlled.stop();
        if (activeMoves[MOVE_JUMP]) {
            controlled.jump();
        }
        if (activeMoves[MOVE_LEFT]) {
            controlled.moveTo(0);
        }
        if (activeMoves[MOVE_RIGHT]) {
            controlled.moveTo(1);
        }
        pointerEvents.clear();
    }

    private static void unPause() {
        pause = false;
        updateScreen();
    }

    /**
     * Converts a raw screen y to a terrain height, then clamps it between the floor (0) and the
     * terrain height at screen position (SCORE_R + 0.02) × 2, just below the score dots.
     */
    private static void setMinJumpY(float y) {
        minYToJump = toTerrainY(screen.toRatio(y));
        float maxY = toTerrainY((SCORE_R + 0.02f) * 2);
        if (minYToJump < 0) {
            minYToJump = 0;
        } else if (minYToJump > maxY) {
            minYToJump = maxY;
        }
        updateScreen();
    }

    /**
     * The demo restarts after a 500 ms pause, served by player one.
     */
    private static void initMenu() {
        menuMode = MenuMode.TOUCH_TO_START;
        startBlink = 0;
        winner = game.playerOne();
        Game.removeBall(game.getBall());
        setEndPoint(500);
    }

    /**
     * Returns to the demo with two IA objects at HARD.
     */
    private static void backMenu() {
        mode = Mode.MENU;
        nbIAs = 2;
        multiPlayers = false;
        IAs[0].setLevel(Difficulty.HARD);
        reInit();
        initMenu();
    }

    /**
     * A Bluetooth match forced the default score, so the saved one is read back.
     */
    private static void exitGame() {
        if (multiPlayers) {
            Cursor cursor = DB.select("general", new String[]{"scoreToWin"});
            scoreToWin = cursor.getInt(0);
            cursor.close();
            exitNetwork();
        }
        backMenu();
    }

    private static void exitNetwork() {
        // Does nothing when no online mode is active. Otherwise it stops the service and resets
        // the message state.
        if (onlineMode != null) {
            stopNetworkService();
            resetNetwork();
            onlineMode = null;
        }
    }

    /**
     * Resets the counters, so a new session starts at sequence 0 with no pending message. Each new
     * connection does this too, since the peer starts again from 0.
     */
    private static void resetNetwork() {
        resendHandler.removeCallbacksAndMessages(null);
        packetTimestamp = 0;
        myChangeHost = 0;
        otherChangeHost = -1;
        prioritaryMessage = null;
        lastReceivedMessage = null;
        lastPriorityMessage = null;
        pause = false;
        waitingResponse = false;
        choseConnect = false;
    }

    private static void stopNetworkService() {
        switch (onlineMode) {
            case BLUETOOTH:
                // Stop the Bluetooth chat services
                if (mChatService != null) mChatService.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Setting nextSync to 0 makes the very next tick send the end of the point. At game end, both
     * players stop and the 2000 ms celebration with up to three jumps begins.
     */
    private static void setEndPoint(int dt) {
        endPoint = true;
        endTime = dt;
        nextSync = 0;
        if (endGame) {
            victoryTime = 2000;
            game.playerOne()
                    .stop();
            game.playerTwo()
                    .stop();
            nbJumps = 0;
        }
    }

    /**
     * The ball on the right half (left ≥ 0.5) is a point for player one, and anywhere else a point
     * for player two. Scores change only in GAME mode. Reaching scoreToWin ends the game, logs a
     * win or loss in single player, and in a Bluetooth match stores the rematch draw.
     */
    private static void setGameLost() {
        if (game.getBall()
                .getLeft() >= 0.5f) {
            winner = game.playerOne();
            if (mode == Mode.GAME) {
                score1++;
                if (score1 == scoreToWin) {
                    endGame = true;
                    if (!multiPlayers) {
                        DB.sqlQuery("UPDATE `parties` SET wins=wins+1 " +
                                    "WHERE difficulty=" + toInt(level));
                    } else {
                        mMyRandomScore = 0;
                    }
                }
            }
        } else {
            winner = game.playerTwo();
            if (mode == Mode.GAME) {
                score2++;
                if (score2 == scoreToWin) {
                    endGame = true;
                    if (!multiPlayers) {
                        DB.sqlQuery("UPDATE `parties` SET losses=losses+1 " +
                                    "WHERE difficulty=" + toInt(level));
                    } else {
                        mMyRandomScore = 1;
                    }
                }
            }
        }
        if (endGame) {
            gameCount++;
        }
        // Every point, the last one included, is followed by a 1000 ms pause.
        setEndPoint(1000);
    }

    /**
     * Picks the host, resets the handoff counters and starts with scoreToWin at the default. The
     * host's player one serves: if this side lost the last game (draw 1 against 0), it hosts and
     * serves, and on the peer the same player, seen there as player two, serves.
     */
    private static void startMulti() {
        multiPlayers = true;
        host = playerIsServer();
        otherHost = !host;
        lastSync = null;
        nextSync = 0;
        myChangeHost = 0;
        otherChangeHost = -1;
        backing = false;
        mode = Mode.GAME;
        nbIAs = 0;
        scoreToWin = SCORETOWIN;
        waitingResponse = false;
        reInit(host ? game.playerOne() : game.playerTwo());
    }

    /**
     * No IA object runs, so player two stays put.
     */
    private static void startTutorial() {
        mode = Mode.TUTORIAL;
        nbIAs = 0;
        reInit();
    }

    /**
     * One IA object plays, at the chosen level.
     */
    private static void startGame() {
        mode = Mode.GAME;
        nbIAs = 1;
        IAs[0].setLevel(level);
        reInit();
    }

    private static void reInit() {
        reInit(game.playerOne());
    }

    /**
     * Requests a new interstitial when one was shown or none is loaded. It then clears scores and
     * point flags and starts a point served by starter.
     */
    private static void reInit(Player starter) {
        if (adToLoad || mInterstitialAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(ctx, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    mInterstitialAd = null;
                }
            });
            adToLoad = false;
        }
        score1 = score2 = 0;
        endPoint = false;
        aEndPoint = true;
        confirmingLose = false;
        endGame = false;
        continuing = false;
        winner = null;
        for (int i = 0; i < nbIAs; i++) {
            IAs[i].newPoint();
        }
        game.startPoint(starter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A game still in play keeps whatever pause onPause set, so a single-player game returns
        // to the pause popup; otherwise pause is cleared.
        if (mode == Mode.GAME && (!endGame || endTime > 0)) {
            updateScreen();
        } else {
            pause = false;
        }
        // Restarts the service when it reports STATE_NONE, which mHandler also treats as not
        // connected.
        if (mChatService != null && mChatService.getState() == BluetoothService.STATE_NONE) {
            mChatService.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (onlineMode != null) {
            stopNetworkService();
        }
        // Left for good: the tick loop stops, and the next launch starts from the beginning.
        if (isFinishing()) {
            HANDLER.removeCallbacksAndMessages(null);
            updating = false;
        }
    }

    private static void setupChat() {
        // Own address, kept for the host tie-break.
        mMyDeviceAddress = mBluetoothAdapter.getAddress();
        // Initialize the BluetoothService to perform bluetooth connections
        mChatService = new BluetoothService(ctx, mHandler, new BluetoothService.ConnectionListener() {

            @Override
            public void connectionFailed() {
                // Failures are passed through mHandler as MESSAGE_TOAST, which shows the toast.
                Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(Constants.TOAST, "Unable to connect device. Please try again");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            @Override
            public void connectionLost() {
                Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(Constants.TOAST, "Device connection was lost");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Used both as the game sync period and as the resend interval, in ms.
     */
    private static int getSyncPeriod() {
        return 100;
    }

    // Resends the pending priority message until it is acknowledged
    private static void loopSendMessage() {
        // Re-posts itself each period while the message is pending; the acknowledgement clearing
        // prioritaryMessage ends the chain.
        resendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (prioritaryMessage != null) {
                    sendMessage(prioritaryMessage, false);
                    loopSendMessage();
                }
            }
        }, getSyncPeriod());
    }

    /**
     * While the service is not STATE_CONNECTED, every message is dropped and the link is shown as
     * not connected. A priority message dropped here is not left pending either.
     */
    private static void sendMessage(JSONObject message, boolean priority) {
        if (mChatService.getState() != BluetoothService.STATE_CONNECTED) {
            bluetoothState = BluetoothState.NOT_CONNECTED;
            updateScreen();
            return;
        }
        // A resend keeps its first timestamp, which the acknowledgement match and the peer's
        // duplicate check rely on. Acknowledgements carry the timestamp they answer, so they don't
        // use up a number.
        if (!message.has(JConst.Key.TIMESTAMP)) {
            try {
                message.put(JConst.Key.TIMESTAMP, packetTimestamp++);
            } catch (JSONException e) {}
        }
        // Priority messages are marked SYNCHRONIZE and become the single pending message. Any
        // older resend chain is dropped, so only the newest priority message is retried.
        if (priority) {
            try {
                message.put(JConst.Key.SYNCHRONIZE, JConst.Value.TRUE);
                prioritaryMessage = message;
                resendHandler.removeCallbacksAndMessages(null);
                loopSendMessage();
            } catch (JSONException e) {}
        }
        mChatService.write(message.toString().getBytes());
    }

    /**
     * Sends the player state in local coordinates; the peer mirrors it. The ball is included when
     * this side hosts, or when it doesn't believe the peer hosts.
     */
    private static void sendGameData() {
        JSONObject message = new JSONObject();
        try {
            message.put(JConst.Key.MODE, JConst.Value.GAME);
            JSONObject playerState = new JSONObject();
            Player player = game.playerOne();
            playerState.put(JConst.Key.X, player.getLeft());
            playerState.put(JConst.Key.Y, player.getTop());
            playerState.put(JConst.Key.DX, player.getDX());
            playerState.put(JConst.Key.DY, player.getDY());
            message.put(JConst.Key.PLAYER, playerState);
            if (host || !otherHost) {
                Ball ball = game.getBall();
                JSONObject ballState = new JSONObject();
                ballState.put(JConst.Key.X, ball.getLeft());
                ballState.put(JConst.Key.Y, ball.getTop());
                ballState.put(JConst.Key.DX, ball.getDX());
                ballState.put(JConst.Key.DY, ball.getDY());
                ballState.put(JConst.Key.NDX, ball.getnDX());
                ballState.put(JConst.Key.NDY, ball.getnDY());
                // On the peer's half (left > 0.5), the ball is tagged with the handoff counter, so
                // the peer accepts it only if it is newer.
                if (ball.getLeft() > 0.5f) {
                    ballState.put(JConst.Key.HOSTCHANGE, myChangeHost);
                }
                message.put(JConst.Key.BALL, ballState);
            }
            message.put(JConst.Key.ENDPOINT, JConst.Value.toInt(endPoint));
            // The message that ends a point is sent as a priority message.
            sendMessage(message, endPoint);
            // After sending, host is re-evaluated from the ball's side.
            if (host) {
                updateHostStatus();
            }
            nextSync = getSyncPeriod();
        } catch (JSONException e) {}
    }

    private static void treatNetworkResponse(JSONObject message) throws JSONException {
        // Acknowledgement of our priority message
        if (message.has(JConst.Key.ACKNOWLEDGE)) {
            if (prioritaryMessage != null && message.getInt(JConst.Key.TIMESTAMP) == prioritaryMessage.getInt(JConst.Key.TIMESTAMP)) {
                prioritaryMessage = null;
            }
            return;
        }
        // Messages older than the last one processed are dropped; an equal timestamp passes so
        // that resends reach the duplicate check. After 12, a late 11 is ignored.
        if (lastReceivedMessage != null && message.getInt(JConst.Key.TIMESTAMP) < lastReceivedMessage.getInt(JConst.Key.TIMESTAMP)) {
            return;
        }
        // While our own priority message is unacknowledged, incoming GAME messages are not
        // applied.
        boolean waitingAck = prioritaryMessage != null && message.getInt(JConst.Key.MODE) == JConst.Value.GAME;
        if (message.has(JConst.Key.SYNCHRONIZE)) {
            boolean alreadyReceived = lastPriorityMessage != null
                    && message.getInt(JConst.Key.TIMESTAMP) == lastPriorityMessage.getInt(JConst.Key.TIMESTAMP);
            // A new priority GAME message arriving in that state gets no acknowledgement, so the
            // peer keeps resending it until ours is through.
            if (waitingAck && !alreadyReceived) {
                return;
            }
            JSONObject ack = new JSONObject();
            ack.put(JConst.Key.ACKNOWLEDGE, JConst.Value.TRUE);
            ack.put(JConst.Key.TIMESTAMP, message.getInt(JConst.Key.TIMESTAMP));
            // A resend is acknowledged again, since the first acknowledgement may not have
            // arrived, but it is not processed twice.
            sendMessage(ack, false);
            if (alreadyReceived) {
                return;
            }
            lastPriorityMessage = message;
        }
        if (waitingAck) {
            return;
        }
        switch (mode) {
            case MENU:
                // In the menu, a positive CONNECT either answers our Play, which starts the match,
                // or is a new invitation to show. A negative one returns the page to Connected.
                if (message.getInt(JConst.Key.MODE) == JConst.Value.CONNECT) {
                    if (JConst.Value.toBool(message.getInt(JConst.Key.RESPONSE))) {
                        mOpponentRandomScore = message.getDouble(JConst.Key.RAND_SCORE);
                        if (bluetoothState == BluetoothState.WAITING_RESPONSE) {
                            startMulti();
                        } else {
                            choseConnect = true;
                            updateScreen();
                        }
                    } else {
                        Toast.makeText(ctx, "Sorry, " + mConnectedDeviceName + " doesn't want to play",
                                       Toast.LENGTH_SHORT).show();
                        bluetoothState = BluetoothState.CONNECTED;
                        gameCount = 0;
                        updateScreen();
                    }
                }
                break;
            case GAME:
                int type = message.getInt(JConst.Key.MODE);
                if (type == JConst.Value.GAME) {
                    // Stored for the next tick to apply; a newer one replaces it.
                    lastSync = message;
                } else if (type == JConst.Value.CONNECT && endGame) {
                    // CONNECT messages count only after the game has ended, as rematch invitations
                    // or answers.
                    if (JConst.Value.toBool(message.getInt(JConst.Key.RESPONSE))) {
                        if (waitingResponse) {
                            confirmConnection(message);
                        } else {
                            mOpponentRandomScore = message.getDouble(JConst.Key.RAND_SCORE);
                            choseConnect = true;
                            updateScreen();
                        }
                    } else {
                        Toast.makeText(ctx, "Sorry, " + mConnectedDeviceName + " doesn't want a revenge",
                                       Toast.LENGTH_SHORT).show();
                        waitingResponse = false;
                        updateScreen();
                    }
                }
                break;
            default:
                break;
        }
        lastReceivedMessage = message;
    }

    /**
     * The higher draw hosts. On equal draws the Bluetooth addresses decide: with own "B" and peer
     * "A", "A".compareTo("B") < 0, so this side hosts, and the peer's own check returns false.
     */
    private static boolean playerIsServer() {
        if (mMyRandomScore > mOpponentRandomScore) {
            return true;
        }
        if (mOpponentRandomScore > mMyRandomScore) {
            return false;
        }
        int res;
        switch (onlineMode) {
            case BLUETOOTH:
                res = mConnectedDeviceAddress.compareTo(mMyDeviceAddress);
                break;
            default:
                res = 0;
        }
        return res <= 0;
    }

    /**
     * Hosts while the ball is on the local half. Gaining host clears otherHost; losing it leaves
     * otherHost to be set when the peer's ball data is accepted.
     */
    private static void updateHostStatus() {
        host = game.getBall().getLeft() <= 0.5f;
        if (host) {
            otherHost = false;
        }
    }

    /**
     * Applies the peer's player mirrored: x becomes 1 − x and DX changes sign, so a peer player at
     * 0.2 shows here at 0.8.
     */
    private static void treatSync() throws JSONException {
        JSONObject player2State = lastSync.getJSONObject(JConst.Key.PLAYER);
        Player player = game.playerTwo();
        player.setLeft(1 - (float) player2State.getDouble(JConst.Key.X));
        player.setTop((float) player2State.getDouble(JConst.Key.Y));
        player.setDX(-(float) player2State.getDouble(JConst.Key.DX));
        player.setDY((float) player2State.getDouble(JConst.Key.DY));
        // Ball data counts only when this side doesn't host and the data is untagged or carries a
        // newer handoff. Accepting the first one marks the peer as host and raises myChangeHost,
        // so our later tags are newer to it. Accepted ball data also ends a confirmingLose wait.
        if (lastSync.has(JConst.Key.BALL) && !host) {
            JSONObject ballState = lastSync.getJSONObject(JConst.Key.BALL);
            int hostCode = ballState.optInt(JConst.Key.HOSTCHANGE, -1);
            if (hostCode == -1 || hostCode > otherChangeHost) {
                if (hostCode != -1) {
                    otherChangeHost = hostCode;
                }
                if (!otherHost) {
                    myChangeHost++;
                    otherHost = true;
                }
                Ball ball = game.getBall();
                ball.setLeft(1 - (float) ballState.getDouble(JConst.Key.X));
                ball.setTop((float) ballState.getDouble(JConst.Key.Y));
                ball.setDX(-(float) ballState.getDouble(JConst.Key.DX));
                ball.setDY((float) ballState.getDouble(JConst.Key.DY));
                ball.setnDX(-(float) ballState.getDouble(JConst.Key.NDX));
                ball.setnDY((float) ballState.getDouble(JConst.Key.NDY));
                confirmingLose = false;
            }
        }
        // The peer ended the point. It is scored here from the local ball position, and this side
        // hosts the next point without sending an end message of its own.
        if (JConst.Value.toBool(lastSync.getInt(JConst.Key.ENDPOINT))) {
            setGameLost();
            aEndPoint = false;
            host = true;
            otherHost = false;
        } else {
            updateHostStatus();
        }
    }

    /**
     * Clears the screen and redraws everything from the current fields, so it can be called
     * whenever state changes.
     */
    private static void updateScreen() {
        screen.removeAll();
        // Above the jump limit the background uses BGCOLOR1 and below it BGCOLOR2, showing where
        // jump and move touches split; the floor band and the centred net follow.
        screen.addRectangle(
                0, 0, 1, Main.toScreenY(minYToJump), BGCOLOR1
        );
        screen.addRectangle(
                0, Main.toScreenY(minYToJump), 1, Main.toScreenY(0), Main.BGCOLOR2
        );
        screen.addRectangle(
                0, Main.toScreenY(0), 1, hSol, Main.FLOORCOLOR
        );
        screen.addRectangle(
                XFILET, Main.toScreenY(HFILET), WFILET, HFILET, Color.WHITE
        );

        //points
        if (mode == Mode.GAME) {
            // The score row fits up to 9 dots, and margin centres shorter rows. With scoreToWin 6,
            // margin is (9 − 6) × sep / 2, one and a half dot spacings on each side.
            float sep = SCORE_W + SCORE_M;
            float margin = (9 - scoreToWin) * sep / 2;
            ScreenView.SText t = screen.addText(
                    margin + SCORE_X, 0.011999999f, "P1", SCORE_H, Color.WHITE, 0);
            float wP1 = screen.toRatio(t.getW());
            float xP2 = 0.99f - sep * scoreToWin - SCORE_X - margin;
            screen.addText(xP2, 0.011999999f, "P2", SCORE_H, Color.WHITE, 2);
            screen.addText(
                    xP2 + 0.01f, 0.06f,
                    multiPlayers ? mConnectedDeviceName : "CPU level " + DIFFS[toInt(level)],
                    CPU_H, Color.WHITE, 0);
            // Each slot draws a yellow disc; an unearned slot gets a background disc SCORE_B
            // smaller on top, leaving a ring. Player one's dots start after the "P1" label, and
            // player two's end at 0.99.
            for (int i = 0; i < scoreToWin; i++) {
                float x1 = wP1 + 0.02f + sep * i + SCORE_R + margin;
                float y1 = SCORE_R + 0.02f;
                float x2 = 0.99f - sep * (scoreToWin - i - 1) - SCORE_R - margin;
                float y2 = SCORE_R + 0.02f;
                screen.addCircle(x1, y1, SCORE_R, Color.YELLOW);
                if (score1 <= i) {
                    screen.addCircle(x1, y1, SCORE_R - SCORE_B, BGCOLOR1);
                }
                screen.addCircle(x2, y2, SCORE_R, Color.YELLOW);
                if (score2 <= i) {
                    screen.addCircle(x2, y2, SCORE_R - SCORE_B, BGCOLOR1);
                }
            }
        }

        drawPlayer(true);
        drawPlayer(false);
        drawBall();
        if (mode == Mode.MENU) {
            screen.addText(
                    0.5f, TITLE_Y,
                    "SLIME VOLLEY-BALL", TITLE_H, Color.WHITE, 1);
            switch (menuMode) {
                // The line and both cursors are centred on the limit height.
                case SELECTING_LIMIT: {
                    float topY = Main.toScreenY(minYToJump);
                    screen.addElement(CUR_LIMIT1, 0, topY - LCURSOR_H / 2);
                    screen.addElement(CUR_LIMIT2, 0.95f, topY - LCURSOR_H / 2);
                    screen.addRectangle(0, topY - 0.0025f, 1, 0.005f, Color.WHITE);
                    screen.addDrawable(submitLimit);
                    break;
                }
                case TOUCH_TO_START:
                    // The text shows during the second half of each 1500 ms blink cycle.
                    if (startBlink >= 750) {
                        screen.addText(
                                0.5f, START_Y,
                                "Touch to start", START_H, Color.WHITE, 1);
                    }
                    screen.addDrawable(settings);
                    screen.addDrawable(stats);
                    break;
                case STATS: {
                    // Draws the header row, then one row per difficulty with its five values,
                    // while summing the stored counts for the totals row.
                    for (int i = 0; i < NBCOLS; i++) {
                        float dx = i * PROWHW;
                        addFrame(dx + PROWHX, PROWHY, PROWHB, PROWHC, PROWHW, PROWHH, PROWHL);
                        screen.addText(dx + TROWHX, TROWHY, CINFOS[i], TROWHH, TROWHC, 1);
                    }
                    int wins = 0, losses = 0, unfinished = 0;
                    for (int i = 0; i < NBMODES; i++) {
                        float dy = i * PBODYH;
                        float rowY = PCOLHY + dy;
                        addFrame(PCOLHX, rowY, PCOLHB, PCOLHC, PCOLHW, PCOLHH, PCOLHL);
                        screen.addText(TCOLHX, dy + TCOLHY, DIFFS[i], TCOLHH, TCOLHC, 1);
                        for (int j = 0; j < NBCOLS; j++) {
                            float dx = j * PBODYW;
                            addFrame(dx + PBODYX, rowY, PBODYB, PBODYC, PBODYW, PBODYH, PBODYL);
                            String value;
                            switch (j) {
                                case WINS:
                                    wins += STATS[i][WINS];
                                    value = String.valueOf(STATS[i][WINS]);
                                    break;
                                case LOSSES:
                                    losses += STATS[i][LOSSES];
                                    value = String.valueOf(STATS[i][LOSSES]);
                                    break;
                                case UNFINISHED:
                                    unfinished += STATS[i][UNFINISHED];
                                    value = String.valueOf(STATS[i][UNFINISHED]);
                                    break;
                                case TOTAL:
                                    value = String.valueOf(STATS[i][WINS] + STATS[i][LOSSES]
                                                           + STATS[i][UNFINISHED]);
                                    break;
                                case RATIO:
                                    value = toRatio(STATS[i][WINS], STATS[i][LOSSES]);
                                    break;
                                default:
                                    value = null;
                            }
                            screen.addText(dx + TBODYX, dy + TBODYY, value, TBODYH, TBODYC, 1);
                        }
                    }
                    addFrame(PTOTHX, PTOTHY, PTOTHB, PTOTHC, PTOTHW, PTOTHH, PTOTHL);
                    screen.addText(TTOTHX, TTOTHY, "Total", TTOTHH, TTOTHC, 1);
                    for (int j = 0; j < NBCOLS; j++) {
                        float dx = j * PTOTBW;
                        addFrame(dx + PTOTBX, PTOTBY, PTOTBB, PTOTBC, PTOTBW, PTOTBH, PTOTBL);
                        String value;
                        switch (j) {
                            case WINS:
                                value = String.valueOf(wins);
                                break;
                            case LOSSES:
                                value = String.valueOf(losses);
                                break;
                            case UNFINISHED:
                                value = String.valueOf(unfinished);
                                break;
                            case TOTAL:
                                value = String.valueOf(wins + losses + unfinished);
                                break;
                            case RATIO:
                                value = toRatio(wins, losses);
                                break;
                            default:
                                value = null;
                        }
                        screen.addText(dx + TTOTBX, TTOTBY, value, TTOTBH, TTOTBC, 1);
                    }
                    screen.addDrawable(resetStats);
                    // Confirmation popup over the table; its bounds match the outside-tap test in
                    // onMouseDown.
                    if (resettingStats) {
                        float popupY = (screen.getRapportY() - RESCADRE_H) / 2;
                        screen.addFrame(0.25f, popupY, RESCADRE_W, RESCADRE_H, RESCADRE_B,
                                        RESCADRE_R, PAUSEBG, PAUSEBORDER);
                        screen.addText(0.5f, popupY + 0.02f, "Reset all stats ?", 0.04f,
                                       Color.WHITE, 1);
                        float buttonsY = popupY + RESCADRE_H - YESNO_H - 0.02f;
                        resetYes.setPos(0.27f, buttonsY);
                        screen.addDrawable(resetYes);
                        resetNo.setPos(0.53000003f, buttonsY);
                        screen.addDrawable(resetNo);
                    }
                    screen.addDrawable(settings);
                    screen.addElement(IC_STATS, 0.89f, SETBUTTON_Y);
                    break;
                }
                case SETTINGS:
                    screen.addText(
                            PTSTOWIN_X, PTSTOWIN_Y, "Score to win :", PTSTOWIN_H, Color.WHITE);
                    // Minus and plus appear only while the value can stay within 1 to 9.
                    if (scoreToWin > 1) {
                        screen.addDrawable(ptsMoins);
                    }
                    screen.addText(PTSCURRENT_X, PTSTOWIN_Y, String.valueOf(scoreToWin),
                                   PTSCURRENT_H, Color.WHITE, 1);
                    if (scoreToWin < 9) {
                        screen.addDrawable(ptsPlus);
                    }
                    screen.addText(
                            PTSTOWIN_X, COLORPLAYERS_Y, "Players color :", PTSTOWIN_H, Color.WHITE);
                    // These are non-null here because openSettings builds them before entering
                    // this mode.
                    screen.addDrawable(player1Color);
                    screen.addDrawable(player2Color);
                    screen.addText(
                            PTSTOWIN_X, LIMIT_Y, "Move/Jump limit :", PTSTOWIN_H, Color.WHITE);
                    screen.addDrawable(limitSetter);
                    // The highlighted settings picture stands in for the button while this page is
                    // open.
                    screen.addElement(IC_SETTINGS, SETBUTTON_X, SETBUTTON_Y);
                    screen.addDrawable(stats);
                    break;
                case SELECTING_NBPLAYERS: {
                    // Three buttons at offsets 0, 0.08 and 0.16 inside a block NCADRE_H tall that
                    // is centred vertically.
                    float yPadding = (screen.getRapportY() - NCADRE_H) / 2;
                    onePlayer.setY(yPadding + ONEPLAYER_Y);
                    screen.addDrawable(onePlayer);
                    twoPlayers.setY(MULTIPLAYERS_Y + yPadding);
                    screen.addDrawable(twoPlayers);
                    tutorial.setY(yPadding + TUTORIAL_Y);
                    screen.addDrawable(tutorial);
                    screen.addDrawable(settings);
                    screen.addDrawable(stats);
                    break;
                }
                case SELECTING_DIFFICULTY: {
                    float yDiffPadding = (screen.getRapportY() - DCADRE_H) / 2;
                    easy.setY(yDiffPadding + EASY_Y);
                    screen.addDrawable(easy);
                    medium.setY(MEDIUM_Y + yDiffPadding);
                    screen.addDrawable(medium);
                    hard.setY(yDiffPadding + HARD_Y);
                    screen.addDrawable(hard);
                    screen.addDrawable(settings);
                    screen.addDrawable(stats);
                    break;
                }
                case SELECTING_BLUETOOTH: {
                    String status;
                    switch (bluetoothState) {
                        case NOT_CONNECTED:
                            status = "Not connected";
                            break;
                        case CONNECTING:
                            status = "Connecting...";
                            break;
                        case CONNECTED:
                            status = "Connected to " + mConnectedDeviceName;
                            break;
                        case WAITING_RESPONSE:
                            status = "Waiting for " + mConnectedDeviceName + "...";
                            break;
                        default:
                            status = null;
                            break;
                    }
                    screen.addText(
                            0.5f, BTCONNECT_Y,
                            "%2 " + status,
                            BTCONNECT_H, Color.WHITE, 1);
                    // Connect and settings buttons show only while not connected; Play shows only
                    // once connected.
                    if (bluetoothState == BluetoothState.NOT_CONNECTED) {
                        connectDevice.setY(0.24000001f);
                        screen.addDrawable(connectDevice);
                        bluetoothSettings.setY(0.32f);
                        screen.addDrawable(bluetoothSettings);
                    }
                    if (bluetoothState == BluetoothState.CONNECTED) {
                        playMulti.setY(0.27f);
                        screen.addDrawable(playMulti);
                    }
                    if (choseConnect) {
                        dispPlayInvitation("Play with " + mConnectedDeviceName + " ?");
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (mode == Mode.TUTORIAL) {
            float middle = toScreenX(0.5f),
                    totalHeight = toScreenY(minYToJump);
            screen.addRectangle(
                    TCADRE_B, TCADRE_B, 0.994f,
                    totalHeight - 2 * TCADRE_B,
                    TUTOBGCOLOR);
            screen.addText(
                    0.5f, (totalHeight - TJUMP_H) / 2,
                    "Touch here to jump", TJUMP_H,
                    TUTOCOLOR, 1);
            float bottomH = screen.getRapportY() - totalHeight - 2 * TCADRE_B;
            float bottomY = totalHeight + TCADRE_B;
            screen.addRectangle(
                    TCADRE_B, bottomY,
                    middle - 2 * TCADRE_B,
                    bottomH,
                    TUTOBGCOLOR);
            screen.addText(
                    middle / 2, (toTerrainY(0) + totalHeight - TMOVE_H) / 2,
                    "Touch here to move left", TMOVE_H,
                    TUTOCOLOR, 1);
            float rightW = 1 - middle;
            screen.addRectangle(
                    middle + TCADRE_B, bottomY,
                    rightW - 2 * TCADRE_B,
                    screen.getRapportY() - totalHeight - 2 * TCADRE_B,
                    TUTOBGCOLOR);
            screen.addText(
                    middle + rightW / 2, (toTerrainY(0) + totalHeight - TMOVE_H) / 2,
                    "Touch here to move right", TMOVE_H,
                    TUTOCOLOR, 1);
            if (continuing && endTime <= 0) {
                float frameY = (screen.getRapportY() - RCADRE_H) / 2;
                screen.addFrame(0.3f, frameY, RCADRE_W, RCADRE_H, RCADRE_B, RCADRE_R, READYBG,
                                READYBORDER);
                screen.addText(
                        0.5f, frameY + READY_Y,
                        "Ready ?", READY_H, Color.WHITE, 1);
                go.setY(GO_Y + frameY);
                screen.addDrawable(go);
                notYet.setY(frameY + NOTYET_Y);
                screen.addDrawable(notYet);
            }
        }
        // On the end screen, endTime keeps counting from 0 toward −500 on each redraw. At 40 ms
        // that takes 13 redraws, reaching −520, which is held at −500. Reaching it shows an
        // interstitial in single player when gameCount is even, so after every second finished
        // game.
        if (endGame) {
            if (endTime <= 0) {
                if (endTime > -500) {
                    endTime -= DT;
                    if (endTime <= -500) {
                        endTime = -500;
                        // Show an interstitial every other finished game
                        if (!multiPlayers && (gameCount % 2) == 0) {
                            if (mInterstitialAd != null) {
                                mInterstitialAd.show(Main.ctx);
                                adToLoad = true;
                            }
                        }
                    }
                }
                // Player one is always the local player.
                screen.addText(
                        0.5f, WIN_Y,
                        winner == game.playerOne() ? "You win !" : "You lose...", WIN_H,
                        Color.WHITE, 1);
                // After the celebration, this shows a waiting text, the peer's rematch invitation,
                // or Replay and Menu raised 0.19 above their pause positions.
                if (victoryTime <= 0) {
                    if (waitingResponse) {
                        screen.addText(
                                0.5f, WAITING_Y,
                                "Waiting for " + mConnectedDeviceName + "...", WAITING_H,
                                Color.WHITE, 1);
                    } else if (choseConnect) {
                        dispPlayInvitation("Play again ?");
                    } else {
                        float frameY = (screen.getRapportY() - 0.19f) / 2;
                        replay.setY(REPLAY_Y + frameY - 0.19f);
                        screen.addDrawable(replay);
                        menu.setY(frameY + MENU_Y - 0.19f);
                        screen.addDrawable(menu);
                    }
                }
            }
        }
        // The pause popup is drawn only in a game, not in the tutorial.
        if (pause && mode == Mode.GAME) {
            float frameY = (screen.getRapportY() - PCADRE_H) / 2;
            screen.addFrame(
                   0.3f, frameY, PCADRE_W, PCADRE_H, PCADRE_B, PCADRE_R, PAUSEBG, PAUSEBORDER);
            screen.addText(
                   0.5f, frameY + PAUSE_Y,
                    "PAUSE", PAUSE_H, Color.WHITE, 1);
            resume.setY(RESUME_Y + frameY);
            screen.addDrawable(resume);
            replay.setY(REPLAY_Y + frameY);
            screen.addDrawable(replay);
            menu.setY(frameY + MENU_Y);
            screen.addDrawable(menu);
        }
    }

    private static void drawBall() {
        Ball ball = game.getBall();
        screen.addCircle(
                toScreenX(ball.getLeft()), toScreenY(ball.getTop()),
                Ball.RAYON, Color.YELLOW);
    }

    /**
     * isPlayerOne true draws player one, with its eye toward the right; false draws player two,
     * with its eye toward the left.
     */
    private static void drawPlayer(boolean isPlayerOne) {
        // The body is the upper half of a disc. The pupil sits r − r2 from the eye centre toward
        // the ball, so it always touches the edge of the white.
        Ball ball = game.getBall();
        Player player = isPlayerOne ? game.playerOne() : game.playerTwo();
        screen.addArc(
                toScreenX(player.getLeft()), toScreenY(player.getTop()),
                Player.RAYON, FMath.PI, FMath.PI, isPlayerOne ?
                        colorPlayer1 : colorPlayer2);
        // The pupil looks towards the ball
        float x = toScreenX(player.getLeft()) + (isPlayerOne ?
                Player.RAYON / 2 : -Player.RAYON / 2),
                y = toScreenY(player.getTop()) - Player.RAYON * 3 / 5f,
                r = EYESIZE,
                r2 = BLACKEYESIZE,
                norm2 = FMath.hypot(toScreenX(ball.getLeft()) - x, toScreenY(ball.getTop()) - y),
                ratio = (r - r2) / norm2;
        screen.addCircle(x, y, r, Color.WHITE);
        screen.addCircle(x + (toScreenX(ball.getLeft()) - x) * ratio,
                         y + (toScreenY(ball.getTop()) - y) * ratio, r2, Color.BLACK);
    }

    /**
     * NBMODES counts these values; toInt, DIFFS and the parties rows assume these three in this
     * order.
     */
    public enum Difficulty {
        EASY,
        MEDIUM,
        HARD
    }

    private enum OnlineMode {
        BLUETOOTH
    }

    /**
     * Pages of the menu; onBackPressed, onMouseDown and updateScreen each switch on it.
     */
    public enum MenuMode {
        TOUCH_TO_START,
        SETTINGS,
        STATS,
        SELECTING_LIMIT,
        SELECTING_NBPLAYERS,
        SELECTING_DIFFICULTY,
        SELECTING_BLUETOOTH
    }

    public enum Mode {
        MENU,
        TUTORIAL,
        GAME
    }

    /**
     * Play sets WAITING_RESPONSE after sending an invitation, which changes how a positive CONNECT
     * reply is read.
     */
    public enum BluetoothState {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        WAITING_RESPONSE
    }
}
