/*
 * Simulates a table-tennis style match in 16.16 fixed point. tick runs a small state machine: in
 * play (state 2) it advances the ball in fixed steps of 2048. Each step compares flags saved from
 * the previous step with the current position to catch the ball crossing the table plane, the
 * floor, the y=0 net plane and the hitting side's paddle plane. Those crossings lead to bounces,
 * net handling, hits or scoring events; an event is recorded once, then scored and used for serve
 * rotation when setState(4) runs resolveEvent. Paddle positions in trackPos are rebuilt each frame
 * from per-side fractions, and computer sides steer toward cameraPos goals that updateAiGoal and
 * planAiShot pick from predicted ball points in targetPos. Much of the state is static and shared
 * by every instance, including the random source, AI tables, camera target and scratch buffers.
 */
package game;

import com.dorbeno.j2me.game.GameApp;

/**
 * Match simulation: ball flight, bounces, hits, scoring and the computer
 * opponent. All arithmetic is 16.16 fixed point.
 */
public final class RaceController {

  /**
   * Shared by every instance and reseeded from the clock by each constructor call; randomInRange
   * draws from it.
   */
  public static java.util.Random rng = new java.util.Random();

  public static final int trackWidth = FixedMath.parseFixed("15.25");
  public static final int trackLength = FixedMath.parseFixed("27.4");
  /**
   * Paddles and serves sit near plus or minus this y: side 0 plays at negative y, side 1 at
   * positive y.
   */
  public static final int trackHalfLength = trackLength / 2;
  public static final int quarterLength = trackLength / 4;
  public static final int sixthLength = trackLength / 6;
  public static final int tableHeight = FixedMath.parseFixed("7.6");
  public static final int trackHalfWidth = trackWidth / 2;
  public static final int quarterWidth = trackWidth / 4;
  public static final int sixthWidth = trackWidth / 6;
  /**
   * Reciprocal of trackLength in 16.16, since 1.0 times 1.0 is 2^32 before the shift: 27.4 is
   * about 1795686, and 2^32 / 1795686 is about 2392, roughly 0.0365 or 1/27.4.
   */
  public static final int invTrackLength = (int)(4294967296L / (long)trackLength);
  /**
   * Larger than trackHalfWidth (about 7.6), so the net test in stepBall accepts crossings a little
   * beyond the table's side edges.
   */
  public static final int netHalfWidth = FixedMath.parseFixed("9.2");
  public static final int netHeight = FixedMath.parseFixed("1.52");
  public static final int paddleSize = FixedMath.parseFixed("2.5");
  public static final int cameraHeight = FixedMath.parseFixed("2.65");

  public static final int halfPaddleSize = paddleSize / 2;
  /**
   * Resting paddle height: 1.5 units (98304) above the table; driftLimit values are measured as
   * fractions of this height.
   */
  public static final int baseHeight = tableHeight + 98304;
  /**
   * Reciprocal of baseHeight, computed the same way as invTrackLength; updatePaddles uses it to
   * turn a height back into a driftLimit fraction.
   */
  public static final int invBaseHeight = (int)(4294967296L / (long)baseHeight);

  /**
   * Start value of driftLimit; with paddle z = baseHeight + driftLimit * baseHeight, this puts a
   * reset paddle at 1.125 times baseHeight.
   */
  public static final int minDriftLimit = FixedMath.parseFixed("0.125");

  /**
   * Width of the rounded edge band that resolveCollision tests beyond the table sides and ends;
   * also the tolerance band at the net's top and bottom.
   */
  public static final int edgeMargin = FixedMath.parseFixed("0.2");

  /**
   * Three quarters of trackLength; predictions made after a bounce are cut off where |y| would
   * pass this value.
   */
  public static final int shoulderLimit = trackHalfLength + trackLength / 4;

  /** Two corner points (x,y,z) at the far end of each side. */
  public static final int[][][] wallBounds = {
    /* side 0 */
    { { -(trackHalfWidth - 1 * 65536), trackHalfLength - 1 * 65536, tableHeight },
      { trackHalfWidth - 1 * 65536, trackHalfLength - 1 * 65536, tableHeight } },
    /* side 1 */
    { { trackHalfWidth - 1 * 65536, -(trackHalfLength - 1 * 65536), tableHeight },
      { -(trackHalfWidth - 1 * 65536), -(trackHalfLength - 1 * 65536), tableHeight } }
  };

  /**
   * Vertical acceleration; integrateMotion and the predictors add spinLift() to it, so topspin
   * pulls the ball down harder and backspin softens the fall.
   */
  public static final int gravity = FixedMath.parseFixed("-40.0");

  /**
   * Scales the upward speed after a bounce in applyBounce and in the landing prediction of
   * integrateMotion.
   */
  public static final int bounceRestitution = FixedMath.parseFixed("0.9");

  /**
   * Scales the x and y speed at each bounce.
   */
  public static final int bounceFriction = FixedMath.parseFixed("0.9");

  /**
   * At a bounce, carSpin[0] times this is added to the x speed.
   */
  public static final int sidespinKick = FixedMath.parseFixed("8.0");

  /**
   * At a bounce, carSpin[1] times this changes the y speed; the sign depends on activeSide.
   */
  public static final int topspinKick = FixedMath.parseFixed("12.0");

  /**
   * Positive carSpin[1] times this is subtracted from the vertical acceleration in flight.
   */
  public static final int topspinDrop = FixedMath.parseFixed("20.0");

  /**
   * Zero or negative carSpin[1] times this gives an upward push, since spinLift negates the
   * product.
   */
  public static final int backspinLift = FixedMath.parseFixed("5.0");

  /**
   * carSpin[0] times this is the sideways acceleration applied in flight and in the post-bounce
   * prediction.
   */
  public static final int sidespinCurve = FixedMath.parseFixed("30.0");

  /**
   * Lower end of the shot speed range; hitBall moves from here toward maxShotSpeed (or the
   * hard-mode ceiling) by cameraSpeed.
   */
  private static final int minShotSpeed = FixedMath.parseFixed("20.0");

  private static final int maxShotSpeed = FixedMath.parseFixed("45.0");

  /**
   * The serve toss starts with an upward speed of three times this, 15 units.
   */
  public static final int speedCoef = FixedMath.parseFixed("5.0");

  /**
   * Current state: 0 and 1 before play, 2 in play, 3 and 4 after play; setState runs the setup for
   * each.
   */
  public int state;

  /**
   * Time since the last setState, grown by FrameClock.frameDelta in tick.
   */
  public int stateTime;

  /**
   * Reset by setState: 1.0 in state 0, zero in states 3, 4 and 5.
   */
  public int stateTimer;

  /** Four corner points (x,y,z). */
  public static int[][] startPos = new int[4][3];

  /**
   * Copy of startPos with the first two points raised.
   */
  public static int[][] startPosBackup = new int[4][3];

  /**
   * Position (x,y,z) of each side.
   */
  public int[][] trackPos = new int[2][3];

  /** Car target position (x,y,z) */
  public int[] targetPos = new int[3];

  /** Predicted bounce position (x,y,z) */
  public int[] lastPos = new int[3];

  /** Car position (x,y,z) */
  public int[] carPos = new int[3];

  /** Car velocity (x,y,z) */
  public int[] carVel = new int[3];

  /** Car spin (2d) */
  public int[] carSpin = new int[2];

  /** Phase of the current rally: -2 before the serve, counts bounces after a hit. */
  public int phaseCounter = 0;

  // The following flags are used by stepBall(). Each pair forms a
  // transition detector: a prev* flag and its current flag both set means
  // the ball crossed that boundary during this step.

  /** True while the ball has not yet reached the active side's y. */
  private boolean prevAligned = true;

  /** True when the ball has reached the active side's y. */
  private boolean aligned = false;

  /** True while the ball is on the half facing away from the active side. */
  private boolean prevApproach = true;

  /** True when \a ((activeSide == 0) && (lastCarY < 0)) || ((activeSide == 1) &&
   * (lastCarY > 0)). */
  private boolean approach = false;

  /** True when \a (carHeight >= tableHeight). */
  private boolean wasAboveTable = true;

  /** True when \a (carHeight < tableHeight). */
  private boolean belowTable = false;

  /** True when \a carHeight is not negative. */
  private boolean wasAboveFloor = true;

  /** True when \a carHeight is negative. */
  private boolean belowFloor = false;

  /**
   * Ball z at the latest step, tested against tableHeight and 0 to fill belowTable and belowFloor.
   */
  private int carHeight = 0;
  /**
   * Ball y at the latest step; clearFlags and stepBall keep it current for the net and paddle
   * plane tests.
   */
  private int lastCarY = 0;

  /**
   * Point where the ball's straight-line path meets the active paddle's y, filled by pointAtY in
   * stepBall.
   */
  public int[] scratchPosA = new int[3];

  /**
   * Point where the ball's straight-line path meets y = 0, used for the net test.
   */
  public int[] scratchPosB = new int[3];

  /** Contact point computed by pointAtZ(). */
  public int[] tmpPos = new int[3];

  /** Score of each side. */
  public int[] lapCount = new int[2];

  /** Side that serves. */
  public int currentSide = 0;

  /** Side that hits next. */
  public int activeSide = 1;

  /** Points played since the serve last changed. */
  public int turnCounter = 0;

  /** Set when the serve should change. */
  public boolean turnDone = false;

  public boolean pendingFinish = true;

  /**
   * Set when the ball hits the net body; a later landing with phaseCounter 1 then records event 2
   * instead of event 4. Cleared by clearFlags and prepareTurn.
   */
  public boolean netHit = false;

  /** Number of hits in the current rally. */
  public int returnCount = -1;

  /** Last occurred game event. */
  public int eventCode = 0;

  /** Index (0 or 1) of the side credited with the last occurred \a eventCode. */
  public int eventSide = 0;

  /** Index (0 or 1) of the side that won the match. */
  public int winner = 0;

  /**
   * Sideways position of each paddle as a fraction; updatePaddles multiplies it by a width that
   * grows with the paddle's distance from y = 0.
   */
  public int[] sideSpeed = new int[2];

  /**
   * Depth fraction of each paddle: y = plus or minus (trackHalfLength - sideAccum *
   * quarterLength). The reset value -16384 (-0.25) puts side 0 at about -15.41.
   */
  public int[] sideAccum = new int[2];

  /**
   * Height fraction of each paddle: z = baseHeight + driftLimit * baseHeight.
   */
  public int[] driftLimit = new int[2];

  public boolean[] flagA = new boolean[2];

  /**
   * When set for the hitting side, updatePaddles makes that paddle's depth follow its goal point.
   */
  public boolean[] flagB = new boolean[2];

  /**
   * When set for the hitting side, updatePaddles makes that paddle's height follow its goal point.
   */
  public boolean[] flagC = new boolean[2];

  /**
   * Ring buffer of 128 ball positions written by sampleTrail; the two paddle buffers below use the
   * same index.
   */
  public int[][] replayBall = new int[128][3];

  public int[][] replayPaddle0 = new int[128][3];

  public int[][] replayPaddle1 = new int[128][3];

  /**
   * Next slot that sampleTrail writes; wraps to 0 after 127.
   */
  public int trailIndex = 0;

  public int trailTimer = 0;

  /**
   * Number of valid samples in the ring; grows to 128 and stays there.
   */
  public int trailCount = 0;

  /**
   * Goal point for each side's paddle, set by updateAiGoal and planAiShot; updatePaddles reads
   * side 1's entry.
   */
  public static int[][] cameraPos = new int[2][3];

  /**
   * Shot kind that planAiShot picks: 1, 4 or 5 as set in its switch, or 2/3 chosen by the sign of
   * a corner angle.
   */
  public static int targetKind = 0;

  public static int targetSub = 0;

  public static int targetScale = 0;

  /**
   * Set to 1.0 whenever planAiShot settles on kind 2 or 3.
   */
  public static int aiScale = 0;

  /**
   * hitBall compares this with 43690 (about 0.667) and 6553 (about 0.1), and zeroes it on every
   * hit.
   */
  public static int aiTimer = 0;

  /**
   * Last three side-1 paddle x,y positions at the moment of a hit, written in turn at recentIndex
   * % 3.
   */
  public static int[][] recentPos = new int[3][2];

  public static int recentIndex = 0;

  /**
   * Goal that side 1 returns to while the other side is hitting; setState(1) resets it to (0,
   * -trackHalfLength, baseHeight).
   */
  public static int[] camTarget = { 0, 0, 0 };

  /**
   * Set when hitBall sends side 1's goal wide; the next side's reaction delay then grows by 0.25.
   */
  public static boolean camFlag = false;

  /**
   * Per-side countdown: while it is positive, updateAiGoal holds the goal at the paddle's current
   * position.
   */
  public int[] reactionTimer = new int[2];

  /**
   * Row of tableData used for each side; setCharacters changes it.
   */
  public static int[] playerCharacter = { 0, 1 };

  /**
   * Per-side values from fillRowValues; canUseTarget reads entry 3 as a divisor, so setCharacters
   * must run before AI play.
   */
  public static int[][] sideTable = new int[2][6];

  /**
   * Twelve character rows of five percentages. Column 3 is the skill level used by hitBall and
   * planAiShot, column 4 sets reaction delay, and columns 0 to 2 feed fillRowValues.
   */
  public static final int[][] tableData = {
    { 50, 10, 10, 10, 17 },
    { 30, 30, 10, 20, 20 },
    { 40, 10, 40, 30, 25 },
    { 60, 30, 30, 40, 30 },
    { 40, 60, 20, 50, 40 },
    { 50, 30, 60, 60, 40 },
    { 80, 50, 50, 65, 50 },
    { 60, 70, 50, 70, 55 },
    { 70, 40, 70, 75, 55 },
    { 100, 70, 70, 80, 60 },
    { 90, 100, 80, 90, 70 },
    { 80, 80, 100, 100, 80 }
  };

  /**
   * Field initializers run before the constructor body, so these two draws use rng before it is
   * reseeded. hitBall plays this id; onBounce picks a new one.
   */
  public int hitSoundId = randomInRange(3, 4);
  public int bounceSoundId = randomInRange(0, 2);
  /**
   * Shot power fraction, usually clamped to 0..1, that sets shot speed, depth and vertical noise
   * in hitBall; 0.25 in prepareTurn and 0.75 in beginServe.
   */
  public static int cameraSpeed = 0;
  public static int speedRef = 0;
  /**
   * Selects the shot branch in hitBall (0 to 5); read after ShotScreen.applyShotSettings runs.
   */
  public static int aiMode = 0;

  /**
   * Static scratch buffers shared by all instances; their contents only matter within a single
   * method call.
   */
  private static int[] pointDeltaA = new int[2];
  private static int[] pointDeltaB = new int[2];
  private static int[] scratchA = new int[3];
  private static int[] scratchB = new int[3];
  private static int[] scratchC = new int[3];
  private static int[] scratchD = new int[3];
  private static int[] scratchE = new int[3];
  private static int[] lastPosCopy = new int[3];

  /**
   * In play, tick sets this true while side 0 is due to hit, which lets the ball step even when
   * MainMenu.pendingState is not 0.
   */
  public static boolean paused = false;

  /**
   * Time still owed to the fixed-step loop in tick; a negative value means more steps are due.
   */
  public static int tickTimer = 0;
  /**
   * Set by scheduleReset and cleared on entering states 3 and 4; isPlaying reports it.
   */
  public static boolean runningFlag = false;
  public static int pendingState = -1;
  /**
   * Minimum skill (tableData column 3) for each of planAiShot's nine strategies; the zeros make
   * strategies 5 to 8 open to every level.
   */
  private static int[] weightsA = { 30, 40, 50, 60, 70, 0, 0, 0, 0 };
  /**
   * Relative weight of each strategy in planAiShot's random pick.
   */
  private static int[] weightsB = { 70, 50, 30, 60, 30, 50, 20, 10, 30 };
  private static int[] bucketIndex = new int[9];
  /**
   * Half-open [lo, hi) slice of the running weight total for each eligible strategy; ineligible
   * ones get [0, 0), which no roll can match.
   */
  private static int[][] bucketRange = new int[9][2];

  /**
   * Whether strategy 4's multi-shot streak has started for each side; cleared in setState(1).
   */
  public static boolean[] slotUsed = { false, false };
  /**
   * Strategy in use for each side, or -1. While it is 4, planAiShot skips the new pick so the
   * streak goes on.
   */
  private static int[] slotState = { -1, -1 };
  public static int[] slotTimers = { 0, 0 };
  public static int[] slotKinds = { 0, 0 };

  /**
   * Fills startPos with the corners of the barrier at y = 0: x at plus or minus netHalfWidth, z
   * from tableHeight up to tableHeight + netHeight. startPosBackup copies it with the two lower
   * corners raised.
   */
  public RaceController() {
    int seed;
    // The millisecond clock is cut to an int for the seed.
    seed = (int)System.currentTimeMillis();
    rng.setSeed(seed);
    startPos[0][0] = -netHalfWidth;
    startPos[0][1] = 0;
    startPos[0][2] = tableHeight;
    startPos[1][0] = netHalfWidth;
    startPos[1][1] = 0;
    startPos[1][2] = tableHeight;
    startPos[2][0] = netHalfWidth;
    startPos[2][1] = 0;
    startPos[2][2] = 					tableHeight + netHeight;
    startPos[3][0] = -netHalfWidth;
    startPos[3][1] = 0;
    startPos[3][2] = 					tableHeight + netHeight;
    for (int idx = 0; idx < 4; idx++) {
      startPosBackup[idx][0] = startPos[idx][0];
      startPosBackup[idx][1] = startPos[idx][1];
      startPosBackup[idx][2] = startPos[idx][2];
    }
    // Raises the two lower corners to edgeMargin below the top, matching the band that stepBall
    // treats as clipping the net's top.
    startPosBackup[0][2] += netHeight - edgeMargin;
    startPosBackup[1][2] += netHeight - edgeMargin;
  }


  /**
   * Returns a value from minValue to maxValue, both included; randomInRange(3, 4) gives |r| % 2 +
   * 3. maxValue must not be less than minValue.
   */
  public static final int randomInRange(int minValue, int maxValue) {
    return Math.abs(rng.nextInt()) % (maxValue - minValue + 1) + minValue;
  }

  /**
   * Centres both paddles, sets depth to -0.25 and height to minDriftLimit, then calls
   * updatePaddles so trackPos matches at once. updatePaddles only does this while state < 3.
   */
  public final void resetPaddles() {
    sideSpeed[0] = 0;
    sideSpeed[1] = 0;
    sideAccum[0] = -16384;
    sideAccum[1] = -16384;
    driftLimit[0] = minDriftLimit;
    driftLimit[1] = minDriftLimit;
    flagA[0] = false;
    flagB[0] = false;
    flagC[0] = false;
    flagA[1] = false;
    flagB[1] = false;
    flagC[1] = false;
    updatePaddles();
  }

  /**
   * Sets up a new match: serve order, zero scores, trail and paddles, then state 1 with autoPlay
   * or state 0 without it.
   */
  public final void restart() {
    // A pending state of 2 makes side 1 serve first; otherwise side 0 serves.
    if (MainMenu.pendingState == 2) {
      currentSide = 1;
      activeSide = 0;
    } else {
      currentSide = 0;
      activeSide = 1;
    }

    lapCount[0] = 0;
    lapCount[1] = 0;
    turnCounter = 0;
    turnDone = false;
    trailTimer = 0;
    trailIndex = 0;
    trailCount = 0;
    resetPaddles();
    if (MainMenu.autoPlay) {
      setState(1);
    } else {
      setState(0);
    }
  }

  /**
   * Records the first scoring event of a rally and shows its message. It only acts in state 2
   * while eventCode is 0, so later faults in the same rally are ignored. The point goes to 1 -
   * owner. Returns whether it recorded the event.
   */
  private boolean announceEvent(int code, int owner) {
    if (eventCode == 0 && state == 2) {
      // With the cheat active the owner is forced to 1, so eventSide becomes 0 and side 0 is
      // credited with every point.
      if (GameScreen.cheatActive) {
        owner = 1;
      }
      eventCode = code;
      eventSide = 1 - owner;
      switch (code) {
        case 1:
          ShotScreen.showMessage("" + Strings.get(198),
            null);
          break;
        case 2:
          ShotScreen.showMessage("" + Strings.get(199),
            null);
          break;
        case 3:
          ShotScreen.showMessage("" + Strings.get(200),
            null);
          break;
        case 4:
          ShotScreen.showMessage(owner == 0
            ? ("" + Strings.get(201))
            : ("" + Strings.get(202)),
            null);
          break;
        case 5:
          ShotScreen.showMessage("" + Strings.get(203),
            null);
          break;
        default:
          ShotScreen.showMessage("ERROR", null);
          break;
      }
      return true;
    }
    return false;
  }

  /**
   * Scores the recorded event, shows its message with a score subtitle, advances serve rotation
   * and checks for a match win. It then sets eventCode to -1 so nothing more can be announced
   * until beginServe resets it.
   */
  private void resolveEvent() {
    String message;
    String subMessage = null;

    // Code 1 (the serve clipping the net top) is replayed without a point.
    if (eventCode != 1) {
      lapCount[eventSide] += 1;
    }

    MemoryGameScreen.getLabel(playerCharacter[eventSide]);

    switch (eventCode) {
      case 1:
        message = "" + Strings.get(198);
        break;
      case 2:
        message = "" + Strings.get(199);
        break;
      case 3:
        message = "" + Strings.get(200);
        break;
      case 4:
        message = (eventSide == 1)
           ? ("" + Strings.get(201))
           : ("" + Strings.get(202));
        break;
      case 5:
        message = "" + Strings.get(203);
        break;
      default:
        message = "ERROR";
        break;
    }

    // From 10 to 10 onward, a one-point lead shows string 204 and a two-point lead shows 205.
    // Before that, 11 shows 205 and 10 shows 206.
    if (lapCount[0] >= 10 && lapCount[1] >= 10) {
      int diff = lapCount[0] - lapCount[1];
      int absDiff = (diff < 0) ? ((-diff)) : (diff);
      if (absDiff == 1) {
        subMessage  = "" + Strings.get(204);
      }
      if (diff >= 2) {
        subMessage  = "" + Strings.get(205);
      }
      if (diff <= -2) {
        subMessage  = "" + Strings.get(205);
      }

    } else {
      // Later tests override earlier ones, so at 11 to 10 the first branch above is the one used,
      // and at 10 to 7 string 206 is shown.
      if (lapCount[0] == 11) {
        subMessage = "" + Strings.get(205);
      }
      if (lapCount[1] == 11) {
        subMessage = "" + Strings.get(205);
      }
      if (lapCount[0] == 10) {
        subMessage = "" + Strings.get(206);
      }
      if (lapCount[1] == 10) {
        subMessage = "" + Strings.get(206);
      }
    }
    ShotScreen.showMessage(message, subMessage);

    // Serve changes after two scored points, or after each point once both sides have 10.
    // setState(1) uses turnDone to flip currentSide.
    if (eventCode != 1) {
      turnCounter += 1;
      if (turnCounter >= 2 || (lapCount[0] >= 10 && lapCount[1] >= 10)) {
        turnDone = true;
      }
    }
    // A win needs more than 10 points and a lead of at least two: 11 to 9 and 12 to 10 win, 11 to
    // 10 does not.
    if (lapCount[eventSide] > lapCount[1 - eventSide] + 1
      && lapCount[eventSide] > 10) {
      flagFinish(eventSide);
    }

    eventCode = -1;
  }

  private void flagFinish(int side) {
    winner = side;
    ShotScreen.registerGameWin();
  }

  /**
   * Parks the ball on the server's paddle, at rest and spinless, with phaseCounter -2 so
   * integrateMotion predicts for the serve.
   */
  public final void prepareTurn() {
    carPos[0] = trackPos[currentSide][0];
    carPos[1] = trackPos[currentSide][1];
    carPos[2] = trackPos[currentSide][2];
    carVel[0] = 0;
    carVel[1] = 0;
    carVel[2] = 0;
    carSpin[0] = 0;
    carSpin[1] = 0;
    phaseCounter = -2;
    cameraSpeed = 16384;
    speedRef = 0;
    netHit = false;
    tickTimer = 0;
  }

  /**
   * Tosses the ball from one unit nearer y = 0 than the server's paddle, back toward the paddle,
   * so it reaches the paddle's y as it falls back to launch height.
   */
  public final void beginServe() {
    eventCode = 0;
    carVel[0] = 0;
    carVel[1] = 0;
    carVel[2] = speedCoef * 3;
    carPos[0] = trackPos[currentSide][0];
    // Steps one unit toward y = 0: for a paddle at y = -15.41 the ball starts at -14.41.
    carPos[1] = trackPos[currentSide][1] - ((trackPos[currentSide][1] > 0) ? 1
        : (trackPos[currentSide][1] < 0) ? -1 : 0) * 65536;
    carPos[2] = trackPos[currentSide][2];
    // The y gap, here -1.0, becomes the speed by dividing by the toss time.
    carVel[1] = trackPos[currentSide][1] - carPos[1];

    // tossTime is 2 * 15 / 40 = 0.75, so a gap of -1.0 gives vy of about -1.333.
    carVel[1] = (int)(((long)carVel[1] << 16) / tossTime());
    carSpin[0] = 0;
    carSpin[1] = 0;
    activeSide = currentSide;
    phaseCounter = -2;
    returnCount = -1;
    cameraSpeed = 49152;

    clearFlags();
  }

  /**
   * Scales a value by a half-width that grows with the side's distance from y = 0. The fraction
   * |y| / trackLength goes into ShotScreen.lerp between trackWidth and twice that, and the result
   * is halved.
   */
  public final int scaleByRatio(int side, int value) {
    int ratio;
    int positiveY;

    positiveY = (trackPos[side][1] < 0) ? (-trackPos[side][1]) : (trackPos[side][1]);
    int ratioRaw = (int)(((long)positiveY << 16) / trackLength);
    int interpolated = ShotScreen.lerp(ratioRaw, trackWidth,
      trackWidth * 2);
    ratio = interpolated / 2;

    // 16.16 multiply: both branches give value * ratio >> 16. The test on bit 27 of the xor only
    // chooses whether the shift rounds down or toward zero, so the results can differ by one unit.
    // The same pattern recurs throughout.
    return (((value ^ ratio) & 134217728) != 0)
      ? (-(int)(((long)(-value) * (long)ratio) >> 16))
      : ((int)(((long)value * (long)ratio) >> 16));
  }

  /**
   * Rebuilds both paddle positions from their fractions; does nothing from state 3 on. A paddle's
   * depth or height follows the goal directly only when its flagB or flagC is set and the goal
   * lies on its own half. The fraction is then recomputed from the new position so the usual
   * formula gives the same point next time.
   */
  public final void updatePaddles() {
    int[] opponentPos;
    int scale;
    int[] posA = trackPos[0];
    int[] posB = trackPos[1];

    if (state < 3) {
      int scaled;

      // Reach widens with depth: |y| / trackLength picks a width between trackHalfWidth and
      // trackWidth.
      int absA = (posA[1] < 0) ? (-posA[1]) : (posA[1]);
      scale = (int)(((long)absA << 16) / trackLength);
      scale = ShotScreen.lerp(scale, trackHalfWidth, trackWidth);
      scaled = (((sideSpeed[0] ^ scale) & 134217728) != 0)
        ? (-(int)(((long)(-sideSpeed[0]) * (long)scale) >> 16))
        : ((int)(((long)sideSpeed[0] * (long)scale) >> 16));
      posA[0] = scaled;

      int absB = (posB[1] < 0) ? (-posB[1]) : (posB[1]);
      scale = (int)(((long)absB << 16) / trackLength);
      scale = ShotScreen.lerp(scale, trackHalfWidth, trackWidth);
      scaled = (((sideSpeed[1] ^ scale) & 134217728) != 0)
        ? (-(int)(((long)(-sideSpeed[1]) * (long)scale) >> 16))
        : ((int)(((long)sideSpeed[1] * (long)scale) >> 16));
      posB[0] = scaled;

      // Goal point: side 0 follows the ball's predicted targetPos, side 1 its cameraPos entry.
      opponentPos = (activeSide == 0) ? targetPos : cameraPos[1];

      // Back-solves sideAccum = (y + trackHalfLength) * 4 / trackLength, the inverse of the else
      // branch's y = -trackHalfLength + sideAccum * quarterLength.
      if (flagB[0] && activeSide == 0 && opponentPos[1] < 0) {
        posA[1] = opponentPos[1];
        int span = (posA[1] + trackHalfLength) * 4;
        sideAccum[0] = (((span ^ invTrackLength) & 134217728) != 0)
          ? (-(int)(((long)(-span) * (long)invTrackLength) >> 16))
          : ((int)(((long)span * (long)invTrackLength) >> 16));
      } else {

        int offset = ((sideAccum[0] ^ quarterLength) & 134217728) != 0
          ? (-(int)(((long)(-sideAccum[0]) * (long)quarterLength) >> 16))
          : ((int)(((long)sideAccum[0] * (long)quarterLength) >> 16));
        posA[1] = -trackHalfLength + offset;
      }

      // Mirror of side 0's depth handling for the positive-y paddle, with y = trackHalfLength -
      // sideAccum * quarterLength.
      if (flagB[1] && activeSide == 1 && opponentPos[1] > 0) {
        posB[1] = opponentPos[1];
        int span = ((trackHalfLength - posB[1]) * 4);
        sideAccum[1] = (((span ^ invTrackLength) & 134217728) != 0)
          ? (-(int)(((long)(-span) * (long)invTrackLength) >> 16))
          : ((int)(((long)span * (long)invTrackLength) >> 16));
      } else {
        int offset2 = ((sideAccum[1] ^ quarterLength) & 134217728) != 0
          ? (-(int)(((long)(-sideAccum[1]) * (long)quarterLength) >> 16))
          : ((int)(((long)sideAccum[1] * (long)quarterLength) >> 16));
        posB[1] = trackHalfLength - offset2;
      }

      // Back-solves driftLimit = (z - baseHeight) / baseHeight, the inverse of the else branch's
      // height formula.
      if (flagC[activeSide] && activeSide == 0 && opponentPos[1] < 0) {
        posA[2] = opponentPos[2];
        int span = (posA[2] - baseHeight);
        driftLimit[0] = (((span ^ invBaseHeight) & 134217728) != 0)
          ? (-(int)(((long)(-span) * (long)invBaseHeight) >> 16))
          : ((int)(((long)span * (long)invBaseHeight) >> 16));
      } else {
        posA[2] = baseHeight + ((((driftLimit[0] ^ baseHeight) & 134217728) != 0)
          ? (-(int)(((long)(-driftLimit[0]) * (long)baseHeight) >> 16))
          : ((int)(((long)driftLimit[0] * (long)baseHeight) >> 16)));
      }

      if (flagC[1] && activeSide == 1 && opponentPos[1] > 0) {
        posB[2] = opponentPos[2];
        int span = posB[2] - baseHeight;
        driftLimit[1] = (((span ^ invBaseHeight) & 134217728) != 0)
          ? (-(int)(((long)(-span) * (long)invBaseHeight) >> 16))
          : ((int)(((long)span * (long)invBaseHeight) >> 16));
      } else {
        posB[2] = baseHeight + ((((driftLimit[1] ^ baseHeight) & 134217728) != 0)
          ? (-(int)(((long)(-driftLimit[1]) * (long)baseHeight) >> 16))
          : ((int)(((long)driftLimit[1] * (long)baseHeight) >> 16)));
      }
    }
  }

  /**
   * Inverse of scaleByRatio: divides x by the half-width at the vector's depth to get a sideways
   * fraction. The width must not be zero.
   */
  public static int computeLateralRatio(int[] vec) {
    int magnitude = vec[1];
    int mid = (magnitude < 0) ? (-magnitude) : (magnitude);
    int ratio = (int)(((long)mid << 16) / trackLength);
    ratio = ShotScreen.lerp(ratio, trackWidth, trackWidth * 2) / 2;
    return (int)(((long)vec[0] << 16) / ratio);
  }

  /**
   * Launches the ball from the active side's paddle and hands play to the other side. target is
   * the steering angle from the paddle contact. The method sets direction, speed, landing depth
   * and the upward speed that reaches table height at that depth, then updates rally counters, the
   * side-1 camera goal and both reaction delays.
   */
  private void hitBall(int target) {
    // A hit after an event has been recorded ends the rally instead of returning the ball.
    if (eventCode != 0 && state == 2) {
      setState(4);
      return;
    }

    // Skill level of the hitter as a percentage, taken from column 3 of its tableData row.
    int threshold = baseForSlot(activeSide, 3);
    int candidate = -1;
    // Set when the shot angle was pushed outside the allowed range.
    int notched = 0;
    // Fixed-point constants for about 0.667 and 1.5, the limits used in the computer side's roll
    // below.
    int secondRoll = 43690;
    int thirdRoll = 98304;

    // The computer may aim outside the cone (candidate 0 to 2) only when the shot power is above
    // 1/3 and aiTimer is below 0.667. One random percentage must fall below both the time score
    // and the power score, then a second roll must exceed the skill level.
    if (isComputerSide(activeSide)) {
      if (cameraSpeed > 21845) {
        if (aiTimer < secondRoll) {
          int numerator = secondRoll - aiTimer;
          int roll = (int)(((long)numerator << 16) / secondRoll);
          // Turns the 16.16 fraction into a whole percentage; aiTimer 0 gives 100.
          roll = ((roll * 100) < 0) ? (-((-(roll * 100)) >> 16)) : ((roll * 100) >> 16);
          numerator = cameraSpeed - 21845;
          int denominator = thirdRoll - 21845;
          // Power score: cameraSpeed 0.75 gives (49152 - 21845) / (98304 - 21845), about 0.357,
          // which becomes 35.
          int weighted = (int)(((long)numerator << 16) / denominator);
          weighted = ((weighted * 100) < 0) ? (-((-(weighted * 100)) >> 16)) : ((weighted * 100) >> 16);
          int chanceA = randomInRange(0, 100);
          int chanceB = chanceA;
          if (chanceA < roll && chanceB < weighted) {
            chanceA = randomInRange(0, 100);
            if (chanceA > threshold) {
              candidate = randomInRange(0, 2);
            }
          }
        }
      } 
    }

    if (isComputerSide(activeSide)) {
      // A very recent aiTimer (below about 0.1) forces the plain shot branch.
      if (aiTimer < 6553) {
        aiMode = 0;
      }
    }

    // In mode 1 with the paddle no higher than 5 units above the net top, either mode 4 is chosen
    // with no candidate (roll under skill), or the result ends as candidate 1.
    if (isComputerSide(activeSide)) {
      if (aiMode == 1) {
        int[] posTarget = trackPos[activeSide];
        int offsetTarget = tableHeight + netHeight + 327680;
        if (posTarget[2] <= offsetTarget) {
          if (candidate == -1) {
            int chance = randomInRange(0, 100);
            if (chance < threshold) {
              candidate = -1;
              aiMode = 4;
            } else {
              candidate = 2;
            }
          }
          if (candidate != -1) {
            candidate = 1;
          }
        }
      }
    }

    // Reset after the checks above, so both tests see the value as it was before this hit.
    aiTimer = 0;

    // phaseCounter 0 at a hit means the ball has not bounced since the last hit. If its predicted
    // landing lastPos was off the table, the hitter is credited (event 3). Otherwise event 5 goes
    // against the hitter.
    if (phaseCounter == 0) {
      int absX = (lastPos[0] < 0) ? (-lastPos[0]) : (lastPos[0]);
      int absY = (lastPos[1] < 0) ? (-lastPos[1]) : (lastPos[1]);
      if (absX > trackHalfWidth || absY > trackHalfLength) {
        announceEvent(3, 1 - activeSide);
        // Out ball: instead of a real return, the ball is sent to the centre of the nearer end
        // line. It arrives at table height after 1.0 time unit, and activeSide does not change.
        int[] aiEventPos = { 0, trackHalfLength, tableHeight };
        if (carPos[1] < 0) {
          aiEventPos[1] = -aiEventPos[1];
        }
        carSpin[0] = 0;
        carSpin[1] = 0;
        carVel[0] = aiEventPos[0] - carPos[0];
        carVel[1] = aiEventPos[1] - carPos[1];
        carVel[2] = aiEventPos[2] - carPos[2];
        carVel[2] = launchSpeedZ(65536, 0);
        return;
      } else {
        announceEvent(5, activeSide);
      }
    }

    int angle;

    // aiMode and speedRef are read after this call, and ballSpin is read in mode 1.
    ShotScreen.applyShotSettings(activeSide);
    bounceSoundId = randomInRange(0, 2);
    SoundPlayer.queueTrack(1, hitSoundId, false);

    // Side 0 starts from the paddle steering angle, side 1 from half of the angle wrap range; both
    // get a random offset of up to plus or minus 6.0.
    if (activeSide == 0) {
      angle = target;
    } else {
      angle = 8388608;
    }
    int jitter = randomInRange(-393216, 393216);
    angle += jitter;

    // Each aiMode mixes the current shot power with speedRef and clamps it to 0..1. Mode 1 alone
    // is unclamped. Modes 1 to 5 may also bend the angle or add topspin.
    if (aiMode == 4) {
      cameraSpeed = ((cameraSpeed / 2) + (((speedRef * 3) / 4) + 16384) / 2 < 0)
        ? (0) : (cameraSpeed / 2) + (((speedRef * 3) / 4) + 16384) / 2 > 65536
        ? (65536) : (cameraSpeed / 2) + (((speedRef * 3) / 4) + 16384) / 2;
      carSpin[1] += speedRef;
    }
    if (aiMode == 2 || aiMode == 3) {
      cameraSpeed = ((cameraSpeed / 2) + speedRef / 2 < 0) ? (0) :
        (((cameraSpeed / 2) + speedRef / 2 > 65536)
        ? (65536) : (cameraSpeed / 2) + speedRef / 2);
    }
    if (aiMode == 5) {
      cameraSpeed = ((cameraSpeed / 3) + (21845 - speedRef / 3) < 0) ? (0) :
      ((cameraSpeed / 3) + (21845 - speedRef / 3) > 65536
        ? (65536) : (cameraSpeed / 3) + (21845 - speedRef / 3));
      carSpin[1] -= speedRef;
    }
    if (aiMode == 1) {
      cameraSpeed = speedRef * 3 / 2;
      carSpin[1] += speedRef / 2;
      int spin = ShotScreen.ballSpin[activeSide];
      int offset = 1572864;
      int adjustedOffset = (((spin ^ offset) & 134217728) != 0)
        ? (-(int)(((long)(-offset) * (long)spin) >> 16))
        : ((int)(((long)offset * (long)spin) >> 16));
      angle += adjustedOffset;
    }
    // Plain shot: power 0.75 becomes 0.75 / 4 + 0.1875 = 0.375.
    if (aiMode == 0) {
      cameraSpeed = ((cameraSpeed / 4) + 12288 < 0) ? (0) :
      ((cameraSpeed / 4) + 12288 > 65536
        ? (65536) : (cameraSpeed / 4) + 12288);
    }
    if (aiMode == 2) {
      int spin = speedRef;
      int offset = 1572864;
      int adjustedOffset = (((spin ^ offset) & 134217728) != 0)
        ? (-(int)(((long)(-offset) * (long)spin) >> 16))
        : ((int)(((long)offset * (long)spin) >> 16));
      angle -= adjustedOffset;

      cameraSpeed = ((cameraSpeed / 2) + 32768 < 0) ? (0) :
      (((cameraSpeed / 2) + 32768 > 65536)
        ? (65536) : (cameraSpeed / 2) + 32768);
    }
    if (aiMode == 3) {
      int spin = speedRef;
      int offset = 1572864;
      int adjustedOffset = (((spin ^ offset) & 134217728) != 0)
        ? (-(int)(((long)(-offset) * (long)spin) >> 16))
        : ((int)(((long)offset * (long)spin) >> 16));
      angle += adjustedOffset;

      cameraSpeed = ((cameraSpeed / 2) + 32768 < 0) ? (0) :
      (((cameraSpeed / 2) + 32768 > 65536)
        ? (65536) : (cameraSpeed / 2) + 32768);
    }
    // phaseCounter -2 marks the serve; rally shots take the else branch.
    if (phaseCounter == -2) {
      // Serve: the side's sideways speed bends the angle.
      int spin = sideSpeed[activeSide];
      int offset = 1572864;
      int adjustedOffset = (((spin ^ offset) & 134217728) != 0)
        ? (-(int)(((long)(-spin) * (long)offset) >> 16))
        : ((int)(((long)spin * (long)offset) >> 16));
      if (activeSide == 0) {
        angle -= adjustedOffset;
      } else {
        angle += adjustedOffset;
      }
    } else {
      // Rally shots are clamped to the cone between the directions from the paddle to the two
      // inset far corners in wallBounds. Side 1 measures the angles back from half the wrap range.
      int[] posActive;
      int offset = (activeSide == 0) ? 0 : 8388608;
      int offset2;
      int[] axes;

      posActive = wallBounds[activeSide][0];
      axes = trackPos[activeSide];
      pointDeltaA[0] = posActive[0] - axes[0];
      pointDeltaA[1] = posActive[1] - axes[1];
      offset2 = offset + directionAngle(pointDeltaA);
      if (activeSide == 1) {
        offset2 = offset - directionAngle(pointDeltaA);
      }
      posActive = wallBounds[activeSide][1];
      axes = trackPos[activeSide];
      pointDeltaB[0] = posActive[0] - axes[0];
      pointDeltaB[1] = posActive[1] - axes[1];

      int offset3 = offset + directionAngle(pointDeltaB);
      if (activeSide == 1) 
        offset3 = offset - directionAngle(pointDeltaB);
      int lowerBound = (offset2 < offset3) ? offset2 : offset3;
      int upperBound = (offset2 > offset3) ? offset2 : offset3;
      int originalAngle = angle;

      // Candidate 0 deliberately aims 3.0 outside the cone and sets notched, which blocks
      // candidate 1's depth change below.
      if (angle < lowerBound) {
        if (candidate == 0) {
          int notchedAngle = lowerBound - 196608;
          angle = notchedAngle;
          notched = 1;
        } else {
          angle = lowerBound;
        }
      } else if (originalAngle > upperBound) {
        if (candidate == 0) {
          notched = 1;
          int notchedAngle = upperBound + 196608;
          angle = notchedAngle;
        } else {
          angle = upperBound;
        }
      }
    }
    // Brings the angle back into 0..16777216 by whole steps of 16777217.
    for (; angle < 0;) {
      angle += 16777217;
    }
    for (; angle > 16777216;) {
      angle -= 16777217;
    }
    // The y component reads the table a quarter of the wrap range (4194304) ahead of the x
    // component.
    carVel[0] = FixedMath.lerpTable(angle);
    carVel[1] = FixedMath.lerpTable(angle + 4194304);
    directionAngle(carVel);
    // Speed = minShotSpeed + cameraSpeed * (ceiling - minShotSpeed). Power 0.5 gives 20 + 0.5 * 25
    // = 32.5. Hard mode raises the ceiling by 1.25 (to 56.25) except on the serve.
    int baseline = minShotSpeed;
    int ceiling = maxShotSpeed;
    int adjustedCeiling;
    if (MainMenu.hardMode && phaseCounter != -2) {
      adjustedCeiling = (((ceiling ^ 81920) & 134217728) != 0)
        ? (-(int)(((long)(-ceiling) * (long)81920) >> 16))
        : ((int)(((long)ceiling * (long)81920) >> 16));
    } else {
      adjustedCeiling = maxShotSpeed;
    }
    int angle2 = cameraSpeed;
    int rangeDiff = (adjustedCeiling - baseline);
    int span = (((angle2 ^ rangeDiff) & 134217728) != 0)
        ? (-(int)(((long)(-angle2) * (long)rangeDiff) >> 16))
        : ((int)(((long)angle2 * (long)rangeDiff) >> 16));
    int scale = baseline + span;
    carVel[0] = (((carVel[0] ^ scale) & 134217728) != 0)
            ? (-(int)(((long)(-carVel[0]) * (long)scale) >> 16))
            : ((int)(((long)carVel[0] * (long)scale) >> 16));
    carVel[1] = (((carVel[1] ^ scale) & 134217728) != 0)
            ? (-(int)(((long)(-carVel[1]) * (long)scale) >> 16))
            : ((int)(((long)carVel[1] * (long)scale) >> 16));

    int axis;

    // Landing depth, kept negative here: modes 4 and 5 lerp by speedRef, others by cameraSpeed
    // from a quarter of the table to one unit short of its end. Mode 5 also slows rally shots to
    // three quarters.
    if (aiMode == 4) {
      int armScale = trackLength / 3;
      int armBoundary = trackHalfLength - 65536;
      armScale = ShotScreen.lerp(speedRef, armScale, armBoundary);
      axis = -armScale;
    } else if (aiMode == 5) {
      int armScale = trackLength / 8;
      int armBoundary = trackLength / 3;
      armScale = ShotScreen.lerp(speedRef, armScale, armBoundary);
      axis = -armScale;
      if (phaseCounter != -2) {
        carVel[0] = carVel[0] * 3 / 4;
        carVel[1] = carVel[1] * 3 / 4;
      }
    } else {
      adjustedCeiling = trackLength / 4;
      rangeDiff = trackHalfLength - 65536;
      adjustedCeiling = ShotScreen.lerp(cameraSpeed, adjustedCeiling, rangeDiff);
      axis = -adjustedCeiling;
    }

    // Landing depth is pulled in to 90 percent.
    int damp = FixedMath.parseFixed("0.9");
    int scaledAxis = (((axis ^ damp) & 134217728) != 0)
      ? (-(int)(((long)(-axis) * (long)damp) >> 16))
      : ((int)(((long)axis * (long)damp) >> 16));

    // A serve lands a quarter of the table from y = 0, moved by up to 2.0 by the server's depth
    // fraction. After side 0's sign flip below, this is the server's own half.
    if (phaseCounter == -2) {
      int adjusted = trackLength / 4;
      int offset = ShotScreen.lerp(sideAccum[activeSide], 131072, -131072);
      adjusted += offset;
      scaledAxis = adjusted;
    }
    // Candidate 1 shifts the landing depth by a random 1.0 to 3.0 either way: randomInRange(10,
    // 30) shifted up 16 bits and divided by 10.
    if (phaseCounter > -2 && candidate == 1
      && notched == 0) {
      rangeDiff = ((randomInRange(10, 30) < 0) ? (-((-randomInRange(10, 30)) << 16))
          : (randomInRange(10, 30) << 16)) / 10;
      if (randomInRange(0, 100) < 50) {
        scaledAxis -= rangeDiff;
      } else {
        scaledAxis += rangeDiff;
      }
    }
    // Side 0 aims at positive y, side 1 keeps the negative value, so each sends the rally ball to
    // the other half.
    if (activeSide == 0) {
      scaledAxis = -scaledAxis;
    }

    directionAngle(carVel);
    int brakeSource = spinLift();
    int correction = scaledAxis - carPos[1];
    // Time to reach the landing y at the current y speed; launchSpeedZ then finds the upward speed
    // that puts the ball at table height at that time under gravity plus spin.
    int alignment = (int)(((long)correction << 16) / carVel[1]);
    int brakeAmount = launchSpeedZ(alignment, brakeSource);
    carVel[2] = brakeAmount;
    // Vertical noise of up to plus or minus 1.0 (two thirds of that in hard mode), scaled by shot
    // power.
    int noise = randomInRange(FixedMath.parseFixed("-1.0"),
      FixedMath.parseFixed("1.0"));
    if (MainMenu.hardMode) {
      noise = noise * 2 / 3;
    }
    carVel[2] += (((noise ^ cameraSpeed) & 134217728) != 0)
      ? (-(int)(((long)(-noise) * (long)cameraSpeed) >> 16))
      : ((int)(((long)noise * (long)cameraSpeed) >> 16));

    ShotScreen.endTurn(activeSide);

    // A rally hit sets phaseCounter to 0; the serve only moves it from -2 to -1, so the two serve
    // bounces bring it to 1.
    if (phaseCounter >= 0) {
      phaseCounter = 0;
    } else {
      phaseCounter += 1;
    }

    // Each pair is chained so both sides end false.
    flagA[1] = false;
    flagA[0] = flagA[1];
    flagB[1] = false;
    flagB[0] = flagB[1];
    flagC[1] = false;
    flagC[0] = flagC[1];

    // After each side-1 hit its paddle x,y goes into the three-slot ring. Once three hits are
    // stored, the goal becomes the sum of the x values over 5 and (-3 * trackHalfLength - sum of
    // y) over 5, since 327680 is 5.0.
    if (activeSide == 1) {
      camFlag = false;
      int slot = recentIndex % 3;
      recentPos[slot][0] = trackPos[activeSide][0];
      recentPos[slot][1] = trackPos[activeSide][1];
      recentIndex += 1;
      camTarget[0] = 0;
      camTarget[1] = -trackHalfLength;

      if (recentIndex >= 3) {
        int sumX = 0;
        int sumY = -trackHalfLength * 3;
        for (int i = 0; i < 3; i++) {
          sumX += recentPos[i][0];
          sumY -= recentPos[i][1];
        }
        camTarget[0] = (int)(((long)sumX << 16) / 327680L);
        camTarget[1] = (int)(((long)sumY << 16) / 327680L);
      }

      // After more than two returns, side 1 may go for a wide goal. The chance is limit out of
      // 15.0, where limit = min(returnCount - 2, 22) * (1 - skill). With 5 returns and skill 0.5
      // that is 1.5 / 15, or 10 percent.
      if (returnCount > 2) {
        int boost = (returnCount - 2 < 0) ? (0)
          : ((returnCount - 2 > 22) ? (22) : (returnCount - 2));
        int baseCamera = 65536;
        int camBias = scaleForSlot(activeSide, 3);
        int limit = boost * (baseCamera - camBias);
        int cameraRoll = randomInRange(0, 983040);
        camFlag = cameraRoll < limit;
        if (camFlag) {
          // Wide goal x is a random distance from a third of the table length up to its full
          // length, with a random sign.
          int camDist = randomInRange(trackLength / 3, trackLength);
          camTarget[0] = camDist;
          int chance = randomInRange(0, 65536);
          if (chance > 32768) {
            camTarget[0] = -camTarget[0];
          }
        }
      }
    }
    // The hitter gets the full reaction delay before it can move again. The receiver gets 0.75 of
    // it, set after the side switch and the flag reset.
    reactionTimer[activeSide] = reactionDelay(activeSide, true);
    activeSide = 1 - activeSide;
    clearFlags();
    returnCount += 1;
    reactionTimer[activeSide] = reactionDelay(activeSide, false);
    if (camFlag) {
      reactionTimer[activeSide] += 16384;
    }
  }

  /**
   * Time for the ball to come back to its launch height: -2 * vz / gravity, so 15 up gives 0.75.
   */
  private int tossTime() {
    int gravityLocal;
    int numerator;

    gravityLocal = gravity;
    numerator = -2 * carVel[2];
    return (int)(((long)numerator << 16) / gravityLocal);
  }

  /**
   * Solves z + vz t + (g + downforce) t^2 / 2 = tableHeight for t, using the root that comes later
   * as the ball falls, since the acceleration is negative. The ball must be able to reach table
   * height, or the square root gets a negative value.
   */
  private int timeToTable(int downforce) {
    int heightDiff;
    int discriminant;
    int negativeVel;
    int timeApprox;

    heightDiff = (carPos[2] - tableHeight);
    int gravitySum = gravity + downforce;
    negativeVel = carVel[2];
    int velSquared = ((negativeVel ^ negativeVel) & 134217728) != 0
      ? (-(int)(((long)(-negativeVel) * (long)negativeVel) >> 16))
      : ((int)(((long)negativeVel * (long)negativeVel) >> 16));
    discriminant = velSquared;
    int accelRate = (((gravitySum ^ heightDiff) & 134217728) != 0)
      ? (-(int)(((long)(-gravitySum) * (long)heightDiff) >> 16))
      : ((int)(((long)gravitySum * (long)heightDiff) >> 16));
    // Discriminant vz^2 - 2 (g + d)(z - tableHeight).
    discriminant -= 2 * accelRate;
    int sqrtTerm = FixedMath.sqrtFixed(discriminant);
    timeApprox = (int)(((long)(-negativeVel - sqrtTerm) << 16) / (long)gravitySum);

    return timeApprox;
  }

  /**
   * Returns the upward speed that puts the ball at table height after time ratio under g +
   * downforce: (tableHeight - z) / ratio - (g + d) * ratio / 2. ratio must not be zero.
   */
  private int launchSpeedZ(int ratio, int downforce) {
    int gravitySum = gravity + downforce;
    int zPos = carPos[2];

    int scaledGravity = ((gravitySum ^ ratio) & 134217728) != 0
      ? (-(int)(((long)(-gravitySum) * (long)ratio) >> 16))
      : ((int)(((long)gravitySum * (long)ratio) >> 16));

    // The three terms below are z / ratio, (g + d) * ratio / 2 and tableHeight / ratio.
    int inv = (int)(((long)zPos << 16) / ratio);

    int inertiaTerm;
    int termA = scaledGravity;
    int half = 32768;
    inertiaTerm = (((termA ^ half) & 134217728) != 0)
      ? (-(int)(((long)(-termA) * (long)half) >> 16))
      : ((int)(((long)termA * (long)half) >> 16));

    int invRadius = (int)(((long)tableHeight << 16) / ratio);
    return invRadius - (inv + inertiaTerm);
  }

  /**
   * Extra vertical acceleration from spin: topspin gives -spin * topspinDrop (downward), backspin
   * gives -spin * backspinLift (upward, since spin is negative).
   */
  private int spinLift() {
    int force;
    int source;
    int dampener;

    if (carSpin[1] > 0) {
      source = carSpin[1];
      dampener = topspinDrop;
      force = -((((source ^ dampener) & 134217728) != 0)
          ? (-(int)(((long)(-source) * (long)dampener) >> 16))
          : ((int)(((long)source * (long)dampener) >> 16)));
    } else {
      source = carSpin[1];
      dampener = backspinLift;
      force = -((((source ^ dampener) & 134217728) != 0)
          ? (-(int)(((long)(-source) * (long)dampener) >> 16))
          : ((int)(((long)source * (long)dampener) >> 16)));
    }
    return force;
  }

  /**
   * Advances the ball by dt with semi-implicit Euler: velocities change first and positions move
   * by the new velocities. It then refreshes the prediction the computer aims at: a point on the
   * active paddle's y during the serve, or the predicted landing and a point after the bounce in a
   * rally.
   */
  private void integrateMotion(int dt) {
    int spin;
    int maxAngle = sidespinCurve;
    int angle = carSpin[0];

    // Sidespin turns into sideways acceleration sidespinCurve * carSpin[0].
    spin = (((angle ^ maxAngle) & 134217728) != 0)
      ? (-(int)(((long)(-angle) * (long)maxAngle) >> 16))
      : ((int)(((long)angle * (long)maxAngle) >> 16));

    int product = dt;
    int adjusted = spin;
    int contribution = ((product ^ adjusted) & 134217728) != 0
      ? (-(int)(((long)(-product) * (long)adjusted) >> 16))
      : ((int)(((long)product * (long)adjusted) >> 16));

    carVel[0] = carVel[0] + contribution;
    int force = spinLift();
    int gravityTerm = gravity + force;

    int impulseA = (((gravityTerm ^ dt) & 134217728) != 0)
      ? (-(int)(((long)(-gravityTerm) * (long)dt) >> 16))
      : ((int)(((long)gravityTerm * (long)dt) >> 16));
    carVel[2] = carVel[2] + impulseA;
    contribution = (((carVel[0] ^ dt) & 134217728) != 0)
      ? (-(int)(((long)(-carVel[0]) * (long)dt) >> 16))
      : ((int)(((long)carVel[0] * (long)dt) >> 16));
    carPos[0] = carPos[0] + contribution;

    contribution = (((carVel[1] ^ dt) & 134217728) != 0)
      ? (-(int)(((long)(-carVel[1]) * (long)dt) >> 16))
      : ((int)(((long)carVel[1] * (long)dt) >> 16));
    carPos[1] = carPos[1] + contribution;

    contribution = (((carVel[2] ^ dt) & 134217728) != 0)
      ? (-(int)(((long)(-carVel[2]) * (long)dt) >> 16))
      : ((int)(((long)carVel[2] * (long)dt) >> 16));
    carPos[2] = carPos[2] + contribution;

    // During the serve, and while vy is at least 16 raw units either way, the goal is the
    // straight-line extension of the path to the active paddle's y, at paddle rest height.
    if (phaseCounter < 0) {
      int velY = carVel[1];
      if (velY <= -16 || velY >= 16) {
        int dy = (trackPos[activeSide][1] - carPos[1]);
        // Time until the active paddle's y at the current y speed; may be negative if the ball
        // moves away.
        int ratio = (int)(((long)dy << 16) / carVel[1]);
        contribution = (((carVel[0] ^ ratio) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[0]) * (long)ratio) >> 16))
          : ((int)(((long)carVel[0] * (long)ratio) >> 16));
        targetPos[0] = carPos[0] + contribution;

        contribution = (((carVel[1] ^ ratio) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[1]) * (long)ratio) >> 16))
          : ((int)(((long)carVel[1] * (long)ratio) >> 16));
        targetPos[1] = carPos[1] + contribution;

        contribution = (((carVel[2] ^ ratio) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[2]) * (long)ratio) >> 16))
          : ((int)(((long)carVel[2] * (long)ratio) >> 16));
        targetPos[2] = carPos[2] + contribution;
        // Goal height is set to baseHeight whatever the extrapolated z.
        targetPos[2] = baseHeight;
        return;
      }
    }

    // With no bounce yet after a rally hit, predicts the landing point in lastPos and then a goal
    // 0.25 time units after the bounce.
    if (phaseCounter == 0) {
      int time = timeToTable(force);
      contribution = (((carVel[0] ^ time) & 134217728) != 0)
        ? (-(int)(((long)(-carVel[0]) * (long)time) >> 16))
        : ((int)(((long)carVel[0] * (long)time) >> 16));
      lastPos[0] = carPos[0] + contribution;

      contribution = (((carVel[1] ^ time) & 134217728) != 0)
        ? (-(int)(((long)(-carVel[1]) * (long)time) >> 16))
        : ((int)(((long)carVel[1] * (long)time) >> 16));
      lastPos[1] = carPos[1] + contribution;

      contribution = (((carVel[2] ^ time) & 134217728) != 0)
        ? (-(int)(((long)(-carVel[2]) * (long)time) >> 16))
        : ((int)(((long)carVel[2] * (long)time) >> 16));
      lastPos[2] = carPos[2] + contribution;
      lastPos[2] = tableHeight;

      int absX = (lastPos[0] < 0) ? (-lastPos[0]) : (lastPos[0]);
      int absY = (lastPos[1] < 0) ? (-lastPos[1]) : (lastPos[1]);
      // A landing predicted off the table instead aims the goal where the ball crosses its end
      // line, plus 0.125 time units (8192).
      if (absX > trackHalfWidth || absY > trackHalfLength) {
        int absY2 = (carPos[1] < 0) ? (-carPos[1]) : (carPos[1]);
        int absVy2 = (carVel[1] < 0) ? (-carVel[1]) : (carVel[1]);
        int fraction = (int)(((long)(trackHalfLength - absY2) << 16) / absVy2);
        int offset = fraction + 8192;

        contribution = (((carVel[0] ^ offset) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[0]) * (long)offset) >> 16))
          : ((int)(((long)carVel[0] * (long)offset) >> 16));
        targetPos[0] = carPos[0] + contribution;

        contribution = (((carVel[1] ^ offset) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[1]) * (long)offset) >> 16))
          : ((int)(((long)carVel[1] * (long)offset) >> 16));
        targetPos[1] = carPos[1] + contribution;

        contribution = (((carVel[2] ^ offset) & 134217728) != 0)
          ? (-(int)(((long)(-carVel[2]) * (long)offset) >> 16))
          : ((int)(((long)carVel[2] * (long)offset) >> 16));
        targetPos[2] = carPos[2] + contribution;
        return;
      }

      // Default look-ahead after the bounce is 0.25 time units; the shoulder check below may
      // shorten it.
      int stepScale;
      stepScale = 16384;

      scratchA[0] = carVel[0];
      scratchA[1] = carVel[1];
      scratchA[2] = carVel[2];

      // Bounces a copy of the velocity so the real flight is not changed.
      applyBounce(scratchA);
      contribution = ((scratchA[0] ^ stepScale) & 134217728) != 0
        ? (-(int)(((long)(-scratchA[0]) * (long)stepScale) >> 16))
        : ((int)(((long)scratchA[0] * (long)stepScale) >> 16));
      targetPos[0] = lastPos[0] + contribution;

      contribution = ((scratchA[1] ^ stepScale) & 134217728) != 0
        ? (-(int)(((long)(-scratchA[1]) * (long)stepScale) >> 16))
        : ((int)(((long)scratchA[1] * (long)stepScale) >> 16));
      targetPos[1] = lastPos[1] + contribution;

      contribution = ((scratchA[2] ^ stepScale) & 134217728) != 0
        ? (-(int)(((long)(-scratchA[2]) * (long)stepScale) >> 16))
        : ((int)(((long)scratchA[2] * (long)stepScale) >> 16));
      targetPos[2] = lastPos[2] + contribution;

      // A goal beyond shoulderLimit is pulled back to the time when |y| reaches it, counted from
      // the landing point.
      if (((targetPos[1] < 0) ? (-targetPos[1]) : (targetPos[1])) > shoulderLimit) {
        int denom = shoulderLimit - ((lastPos[1] < 0) ? (-lastPos[1])
            : (lastPos[1]));
        int velSign = ((scratchA[1] < 0) ? ((-scratchA[1])) : (scratchA[1]));
        stepScale = (int)(((long)denom << 16) / velSign);

        contribution = (((scratchA[0] ^ stepScale) & 134217728) != 0)
          ? (-(int)(((long)(-scratchA[0]) * (long)stepScale) >> 16))
          : ((int)(((long)scratchA[0] * (long)stepScale) >> 16));
        targetPos[0] = lastPos[0] + contribution;

        contribution = (((scratchA[1] ^ stepScale) & 134217728) != 0)
          ? (-(int)(((long)(-scratchA[1]) * (long)stepScale) >> 16))
          : ((int)(((long)scratchA[1] * (long)stepScale) >> 16));
        targetPos[1] = lastPos[1] + contribution;

        contribution = (((scratchA[2] ^ stepScale) & 134217728) != 0)
          ? (-(int)(((long)(-scratchA[2]) * (long)stepScale) >> 16))
          : ((int)(((long)scratchA[2] * (long)stepScale) >> 16));
        targetPos[2] = lastPos[2] + contribution;
      }

      // Vertical speed at landing, bounced by restitution and made positive, gives the goal
      // height: tableHeight + up * s + (g + force) * s^2 / 2 for the look-ahead s.
      int velZ = carVel[2] + (((gravity + force ^ time) & 134217728) != 0
        ? (-(int)(((long)(-(gravity + force)) * (long)time) >> 16))
        : ((int)(((long)(gravity + force) * (long)time) >> 16)));
      int friction = velZ;
      int damped = (((friction ^ bounceRestitution) & 134217728) != 0)
          ? (-(int)(((long)(-friction) * (long)bounceRestitution) >> 16))
          : ((int)(((long)friction * (long)bounceRestitution) >> 16));

      int signed = (damped < 0) ? (-damped)
        : (damped);
      damped = signed;
      int half = (int)((long)stepScale * (long)stepScale >> 16) / 2;
      contribution = (((damped ^ stepScale) & 134217728) != 0)
        ? (-(int)(((long)(-damped) * (long)stepScale) >> 16))
        : ((int)(((long)damped * (long)stepScale) >> 16));
      int bouncing = (gravity + force);

      targetPos[2] = lastPos[2] + contribution
        + (((bouncing ^ half) & 134217728) != 0
          ? (-(int)(((long)(-(gravity + force)) * (long)half) >> 16))
          : ((int)(((long)bouncing * (long)half) >> 16)));
    }
  }

  /**
   * True only when the ball is strictly inside the table outline in x and y; height is not
   * checked.
   */
  public final boolean isBallOverTable() {
    int absX = carPos[0];
    int posX = (absX < 0) ? (-absX) : (absX);
    int absY = carPos[1];
    int posY = (absY < 0) ? (-absY) : (absY);
    if (posX < trackHalfWidth && posY < trackHalfLength) {
      return true;
    }
    return false;
  }

  /**
   * True only when the side's paddle is strictly inside the table outline in x and y.
   */
  public final boolean isPaddleOverTable(int side) {
    int straightX = trackPos[side][0];
    int absX = (straightX < 0) ? (-straightX) : (straightX);
    int straightY = trackPos[side][1];
    int absY = (straightY < 0) ? (-straightY) : (straightY);
    if (absX < trackHalfWidth && absY < trackHalfLength) {
      return true;
    }
    return false;
  }

  /**
   * Writes out = vel * 2(vel . -normal) + normal. resolveCollision passes the edge normal as vel
   * and the ball direction as normal, so the result is the direction mirrored about the edge: d -
   * 2(d . n) n. It uses the shared scratchB.
   */
  private static void reflectVelocity(int[] out, int[] vel, int[] normal) {
    int scale;
    int negX;
    int negY;
    int negZ;

    int dotLeft;
    int dotRight;
    int dotSum;

    scratchB[0] = -normal[0];
    scratchB[1] = -normal[1];
    scratchB[2] = -normal[2];
    
    dotLeft = ((vel[0] ^ scratchB[0]) & 134217728) != 0
      ? (-(int)(((long)(-vel[0]) * (long)scratchB[0]) >> 16))
      : ((int)(((long)vel[0] * (long)scratchB[0]) >> 16));

    dotRight = ((vel[1] ^ scratchB[1]) & 134217728) != 0
      ? (-(int)(((long)(-vel[1]) * (long)scratchB[1]) >> 16))
      : ((int)(((long)vel[1] * (long)scratchB[1]) >> 16));

    dotSum = dotLeft + dotRight;
    dotLeft = ((vel[2] ^ scratchB[2]) & 134217728) != 0
      ? (-(int)(((long)(-vel[2]) * (long)scratchB[2]) >> 16))
      : ((int)(((long)vel[2] * (long)scratchB[2]) >> 16));
    dotSum += dotLeft;
    // The dot product is doubled (131072 is 2.0) before it scales vel.
    scale = 131072 ^ dotSum;
    if ((scale & 134217728) != 0) {
      scale = -(int)(((long)(-dotSum) * (long)131072) >> 16);
    } else {
      scale = (int)(((long)dotSum * (long)131072) >> 16);
    }
    negX = vel[0];
    negX = (((negX ^ scale) & 134217728) != 0)
      ? (-(int)(((long)(-negX) * (long)scale) >> 16))
      : ((int)(((long)negX * (long)scale) >> 16));
    out[0] = negX;

    negY = vel[1];
    negY = (((negY ^ scale) & 134217728) != 0)
      ? (-(int)(((long)(-negY) * (long)scale) >> 16))
      : ((int)(((long)negY * (long)scale) >> 16));
    out[1] = negY;

    negZ = vel[2];
    negZ = (((negZ ^ scale) & 134217728) != 0)
      ? (-(int)(((long)(-negZ) * (long)scale) >> 16))
      : ((int)(((long)negZ * (long)scale) >> 16));
    out[2] = negZ;
    out[0] += normal[0];
    out[1] += normal[1];
    out[2] += normal[2];
  }

  /**
   * Decides whether the ball meets the table at the crossing point pos, and deflects it off a
   * rounded edge when pos lies in the band just beyond a side or end edge. Returns true for a
   * bounce off the edge or the table top and false when the point misses the table. A top landing
   * with phaseCounter 1 also records the rally's result.
   */
  private boolean resolveCollision(int[] pos) {
    int contact;
    int length;

    int absX = (pos[0] < 0) ? (-pos[0]) : (pos[0]);
    // Side edge band: |x| from trackHalfWidth up to edgeMargin more, and |y| within the end line
    // plus the margin.
    if (absX >= trackHalfWidth) {
      absX = (pos[0] < 0) ? (-pos[0]) : (pos[0]);
      int limit = trackHalfWidth + edgeMargin;
      if (absX < limit) {
        absX = (pos[1] < 0) ? (-pos[1]) : (pos[1]);
        limit = trackHalfLength + edgeMargin;
        if (absX < limit) {
          absX = (pos[0] < 0) ? (-pos[0]) : (pos[0]);
          contact = absX - trackHalfWidth;
          // Position across the band as a 0..1 fraction; times 64 it reads the table from 0 up to
          // a quarter of the wrap range, tilting the normal across the band.
          contact = (int)(((long)contact << 16) / edgeMargin);

          scratchC[0] = (pos[0] < 0) ? (-FixedMath.lerpTable(contact * 64))
            : (FixedMath.lerpTable(contact * 64));
          scratchC[1] = 0;
          scratchC[2] = FixedMath.lerpTable(contact * 64 + 4194304);

          // Unit direction into scratchE; length keeps the speed so the deflected velocity keeps
          // its magnitude.
          length = VectorMath.normalize3D(scratchE, carVel);
          int scale;

          contact = (((scratchC[0] ^ scratchE[0]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[0]) * (long)scratchE[0]) >> 16))
            : ((int)(((long)scratchC[0] * (long)scratchE[0]) >> 16));

          scale = (((scratchC[1] ^ scratchE[1]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[1]) * (long)scratchE[1]) >> 16))
            : ((int)(((long)scratchC[1] * (long)scratchE[1]) >> 16));
          contact += scale;
          scale = (((scratchC[2] ^ scratchE[2]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[2]) * (long)scratchE[2]) >> 16))
            : ((int)(((long)scratchC[2] * (long)scratchE[2]) >> 16));
          contact += scale;

          // Deflects only when the direction points into the edge surface (negative dot with the
          // normal); otherwise the crossing is not a bounce.
          if (contact < 0) {
            reflectVelocity(scratchD, scratchC, scratchE);
            carVel[0] = (((scratchD[0] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[0]) * (long)length) >> 16))
              : ((int)(((long)scratchD[0] * (long)length) >> 16));
            carVel[1] = (((scratchD[1] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[1]) * (long)length) >> 16))
              : ((int)(((long)scratchD[1] * (long)length) >> 16));
            carVel[2] = (((scratchD[2] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[2]) * (long)length) >> 16))
              : ((int)(((long)scratchD[2] * (long)length) >> 16));
            return true;
          }
        }
      }
    }

    // End edge band: |y| up to edgeMargin past the end line, and only within the table's width.
    absX = (pos[1] < 0) ? (-pos[1]) : (pos[1]);
    if (absX >= trackHalfLength) {
      absX = (pos[1] < 0) ? (-pos[1]) : (pos[1]);
      int limit = trackHalfLength + edgeMargin;
      if (absX < limit) {
        absX = (pos[0] < 0) ? (-pos[0]) : (pos[0]);
        if (absX <= trackHalfWidth) {
          absX = (pos[1] < 0) ? (-pos[1]) : (pos[1]);
          contact = absX - trackHalfLength;
          contact = (int)(((long)contact << 16) / edgeMargin);
          scratchC[0] = 0;
          scratchC[1] = (pos[1] < 0) ? (-FixedMath.lerpTable(contact * 64))
            : (FixedMath.lerpTable(contact * 64));
          scratchC[2] = FixedMath.lerpTable(contact * 64 + 4194304);

          length = VectorMath.normalize3D(scratchE, carVel);

          int scale;
          contact = (((scratchC[0] ^ scratchE[0]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[0]) * (long)scratchE[0]) >> 16))
            : ((int)(((long)scratchC[0] * (long)scratchE[0]) >> 16));

          scale = (((scratchC[1] ^ scratchE[1]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[1]) * (long)scratchE[1]) >> 16))
            : ((int)(((long)scratchC[1] * (long)scratchE[1]) >> 16));
          contact += scale;
          scale = (((scratchC[2] ^ scratchE[2]) & 134217728) != 0)
            ? (-(int)(((long)(-scratchC[2]) * (long)scratchE[2]) >> 16))
            : ((int)(((long)scratchC[2] * (long)scratchE[2]) >> 16));
          contact += scale;

          if (contact < 0) {
            reflectVelocity(scratchD, scratchC, scratchE);
            carVel[0] = (((scratchD[0] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[0]) * (long)length) >> 16))
              : ((int)(((long)scratchD[0] * (long)length) >> 16));
            carVel[1] = (((scratchD[1] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[1]) * (long)length) >> 16))
              : ((int)(((long)scratchD[1] * (long)length) >> 16));
            carVel[2] = (((scratchD[2] ^ length) & 134217728) != 0)
              ? (-(int)(((long)(-scratchD[2]) * (long)length) >> 16))
              : ((int)(((long)scratchD[2] * (long)length) >> 16));
            return true;
          }
        }
      }
    }

    // Points beyond the table edges give no bounce, so the ball keeps falling toward the floor.
    absX = (pos[0] < 0) ? (-pos[0]) : (pos[0]);
    if (absX >= trackHalfWidth) {
      return false;
    }
    absX = (pos[1] < 0) ? (-pos[1]) : (pos[1]);
    if (absX >= trackHalfLength) {
      return false;
    }
    // A second landing on the receiver's half: after a net hit the side due to hit gets the point
    // (event 2); otherwise the last hitter does (event 4).
    if (phaseCounter == 1) {
      if (netHit) {
        announceEvent(2, 1 - activeSide);
      } else {
        announceEvent(4, activeSide);
      }
    }
    return true;
  }

  /**
   * Scores a ball reaching the floor. With no bounce on the receiver's half yet (phaseCounter 0 or
   * less), the side due to hit is credited (event 3). With one bounce there, the same outcome as a
   * second table bounce applies.
   */
  private void scoreFloorBounce() {
    if (phaseCounter <= 0) {
      announceEvent(3, 1 - activeSide);
    }
    if (phaseCounter == 1) {
      if (netHit) {
        announceEvent(2, 1 - activeSide);
      } else {
        announceEvent(4, activeSide);
      }
    }
  }

  /**
   * Bounces the real velocity, halves spin and, on the first bounce after a rally hit, predicts
   * the goal 0.25 time units later. It then counts the bounce and snaps the ball to the contact
   * point in tmpPos, which the caller filled with pointAtZ.
   */
  private void onBounce() {
    hitSoundId = randomInRange(3, 4);
    SoundPlayer.queueTrack(1, bounceSoundId, false);

    applyBounce(carVel);
    // Spin halves at each bounce, so it fades over several bounces.
    carSpin[0] = carSpin[0] / 2;
    carSpin[1] = carSpin[1] / 2;

    // First bounce after a rally hit: goal = contact point + v * s + acceleration * s^2 / 2, where
    // s is 0.25 unless the goal's y would pass shoulderLimit.
    if (phaseCounter == 0) {
      ShotScreen.resetCounters();

      lastPos[0] = tmpPos[0];
      lastPos[1] = tmpPos[1];
      int stepScale = 16384;
      int angle = carVel[1];
      int base = stepScale;
      targetPos[1] = lastPos[1] + ((((angle ^ base) & 134217728) != 0)
        ? (-(int)(((long)(-angle) * (long)base) >> 16))
        : ((int)(((long)angle * (long)base) >> 16)));
      int absTargetY = (targetPos[1] < 0) ? (-targetPos[1])
        : (targetPos[1]);
      int limit = shoulderLimit;
      // Shortens s to the time the ball needs to reach shoulderLimit from the contact point.
      if (absTargetY > limit) {
        int laneDelta = shoulderLimit - ((lastPos[1] < 0) ? (-lastPos[1])
          : (lastPos[1]));
        int denom = carVel[1];
        int absDenom = (denom < 0) ? ((-denom)) : (denom);
        stepScale = (int)(((long)laneDelta << 16) / absDenom);
      }

      int force = spinLift();
      int spin = sidespinCurve;
      int angle2 = carSpin[0];
      // Sideways acceleration from sidespin, used for the x drift term below.
      int drift = (((angle2 ^ spin) & 134217728) != 0)
        ? (-(int)(((long)(-angle2) * (long)spin) >> 16))
        : ((int)(((long)angle2 * (long)spin) >> 16));
      int half = (int)((long)stepScale * (long)stepScale >> 16) / 2;

      int velX = carVel[0];
      targetPos[0] = lastPos[0] + ((((velX ^ stepScale) & 134217728) != 0)
        ? (-(int)(((long)(-velX) * (long)stepScale) >> 16))
        : ((int)(((long)velX * (long)stepScale) >> 16)))
        + ((((drift ^ half) & 134217728) != 0)
        ? (-(int)(((long)(-drift) * (long)half) >> 16))
        : ((int)(((long)drift * (long)half) >> 16)));

      int velY = carVel[1];
      targetPos[1] = lastPos[1] + ((((velY ^ stepScale) & 134217728) != 0)
        ? (-(int)(((long)(-velY) * (long)stepScale) >> 16))
        : ((int)(((long)velY * (long)stepScale) >> 16)));

      int velZ = carVel[2];
      int bouncing = gravity + force;
      targetPos[2] = lastPos[2] + ((((velZ ^ stepScale) & 134217728) != 0)
        ? (-(int)(((long)(-velZ) * (long)stepScale) >> 16))
        : ((int)(((long)velZ * (long)stepScale) >> 16)))
        + ((((bouncing ^ half) & 134217728) != 0)
        ? (-(int)(((long)(-bouncing) * (long)half) >> 16))
        : ((int)(((long)bouncing * (long)half) >> 16)));
    }
    // Counted after the prediction, so the check above sees the count before this bounce.
    phaseCounter += 1;
    carPos[0] = tmpPos[0];
    carPos[1] = tmpPos[1];
    carPos[2] = tmpPos[2];
  }

  /**
   * Bounce response in place: the vertical speed turns upward at 90 percent and the x and y speeds
   * drop to 90 percent. Sidespin then adds to x and topspin to y, with the y sign set by
   * activeSide. A vz of -10 becomes 9.
   */
  private void applyBounce(int[] vec) {
    int friction;
    int damping;
    int lateralFriction;
    int grip;

    int lift;

    vec[2] = (vec[2] < 0) ? (-vec[2]) : (vec[2]);
    friction = bounceRestitution;
    lift = vec[2];
    vec[2] = (((lift ^ friction) & 134217728) != 0)
            ? (-(int)(((long)(-lift) * (long)friction) >> 16))
            : ((int)(((long)lift * (long)friction) >> 16));

    friction = bounceFriction;
    lift = vec[0];
    vec[0] = (((lift ^ friction) & 134217728) != 0)
      ? (-(int)(((long)(-lift) * (long)friction) >> 16))
      : ((int)(((long)lift * (long)friction) >> 16));

    friction = bounceFriction;
    lift = vec[1];
    vec[1] = (((lift ^ friction) & 134217728) != 0)
            ? (-(int)(((long)(-lift) * (long)friction) >> 16))
            : ((int)(((long)lift * (long)friction) >> 16));

    damping = carSpin[0];
    lateralFriction = sidespinKick;
    grip = (((damping ^ lateralFriction) & 134217728) != 0)
      ? (-(int)(((long)(-damping) * (long)lateralFriction) >> 16))
      : ((int)(((long)damping * (long)lateralFriction) >> 16));
    vec[0] += grip;
    // Side 0 subtracts topspin from y and side 1 adds it.
    if (activeSide == 0) {
      damping = carSpin[1];
      lateralFriction = topspinKick;
      grip = (((damping ^ lateralFriction) & 134217728) != 0)
              ? (-(int)(((long)(-damping) * (long)lateralFriction) >> 16))
              : ((int)(((long)damping * (long)lateralFriction) >> 16));
      vec[1] -= grip;
    } else {
      damping = carSpin[1];
      lateralFriction = topspinKick;
      grip = (((damping ^ lateralFriction) & 134217728) != 0)
              ? (-(int)(((long)(-damping) * (long)lateralFriction) >> 16))
              : ((int)(((long)damping * (long)lateralFriction) >> 16));
      vec[1] += grip;
    }
  }

  /**
   * Every 4096 units of accumulated time (two steps of 2048), stores ball and paddle positions in
   * the replay ring. It stops after the ball's third bounce.
   */
  private void sampleTrail(int dt) {
    int delta;
    trailTimer += dt;
    // Only one sample per call: the timer loses a single period even if it has built up more.
    if (trailTimer > 4096) {
      delta = 4096;
      trailTimer -= delta;

      if (phaseCounter < 3) {
        int[] sample;
        sample = replayBall[trailIndex];
        sample[0] = carPos[0];
        sample[1] = carPos[1];
        sample[2] = carPos[2];
        sample = replayPaddle0[trailIndex];
        sample[0] = trackPos[0][0];
        sample[1] = trackPos[0][1];
        sample[2] = trackPos[0][2];
        sample = replayPaddle1[trailIndex];
        sample[0] = trackPos[1][0];
        sample[1] = trackPos[1][1];
        sample[2] = trackPos[1][2];
        trailIndex += 1;
        // trailCount follows trailIndex until the ring has filled once, then stays at 128.
        if (trailCount < 128) {
          trailCount = trailIndex;
        }
        if (trailIndex >= 128) {
          trailIndex = 0;
        }
      }
    }
  }

  /**
   * Straight-line point where the ball's path meets the given y, with gravity ignored. z is made
   * non-negative. carVel[1] must not be zero.
   */
  private void pointAtY(int[] out, int y) {
    out[0] = carPos[0];
    out[1] = y;
    out[2] = carPos[2];

    // Time from that y to the current y; positions are moved back by velocity times this.
    int t = (int)(((long)(carPos[1] - y) << 16) / carVel[1]);

    int inc;
    inc = (((carVel[0] ^ t) & 0x8000000) != 0)
            ? (-(int)(((long)(-carVel[0]) * (long)t) >> 16))
            : ((int)(((long)carVel[0] * (long)t) >> 16));
    out[0] -= inc;

    inc = (((carVel[2] ^ t) & 0x8000000) != 0)
            ? (-(int)(((long)(-carVel[2]) * (long)t) >> 16))
            : ((int)(((long)carVel[2] * (long)t) >> 16));
    out[2] -= inc;
    out[2] = (out[2] < 0) ? (-out[2]) : (out[2]);
  }

  /**
   * Straight-line point where the ball's path meets the given z; carVel[2] must not be zero.
   * stepBall only calls it while the ball is falling through that height.
   */
  private void pointAtZ(int[] out, int z) {
    out[0] = carPos[0];
    out[1] = carPos[1];
    out[2] = z;

    int t = (int)(((long)(carPos[2] - z) << 16) / carVel[2]);

    int inc;
    inc = (((carVel[0] ^ t) & 0x8000000) != 0)
            ? (-(int)(((long)(-carVel[0]) * (long)t) >> 16))
            : ((int)(((long)carVel[0] * (long)t) >> 16));
    out[0] -= inc;

    inc = (((carVel[1] ^ t) & 0x8000000) != 0)
            ? (-(int)(((long)(-carVel[1]) * (long)t) >> 16))
            : ((int)(((long)carVel[1] * (long)t) >> 16));
    out[1] -= inc;
  }

  /**
   * Resets the crossing detectors after a serve or hit: each prev flag is true and each current
   * flag false. If the ball is already past a boundary on the next step, that crossing fires at
   * once.
   */
  private void clearFlags() {
    prevApproach = true;
    approach = false;
    prevAligned = true;
    aligned = false;
    wasAboveTable = true;
    belowTable = false;
    wasAboveFloor = true;
    belowFloor = false;
    netHit = false;
    // Baselines for the next step's tests come from the ball's current position.
    lastCarY = carPos[1];
    carHeight = carPos[2];
  }

  /**
   * One fixed step of play, with dt = 2048. It moves the ball, samples the trail, then tests in
   * order table-plane, floor, net-plane and paddle-plane crossings. The previous-step flags are
   * saved for the next call last. A paddle miss or hit after a recorded event moves to state 4 and
   * returns before saving the flags.
   */
  private void stepBall() {
    final int step = 2048;
    // Motion is only integrated when MainMenu.pendingState is 0 or while side 0 is due to hit.
    boolean changed = MainMenu.pendingState == 0;

    if (changed || paused) {
      integrateMotion(step);
    }
    sampleTrail(step);

    carHeight = carPos[2];
    belowFloor = carHeight < 0;
    belowTable = carHeight < tableHeight;

    // The ball dropped through table height during this step; the contact point decides bounce or
    // miss.
    if (wasAboveTable && belowTable) {
      pointAtZ(tmpPos, tableHeight);
      if (resolveCollision(tmpPos)) {
        onBounce();
      }
    }

    // The ball reached the floor during this step: it is scored and bounced off the floor plane.
    if (wasAboveFloor && belowFloor) {
      pointAtZ(tmpPos, 0);
      scoreFloorBounce();
      onBounce();
    }

    lastCarY = carPos[1];
    int currentTrackPos = trackPos[activeSide][1];
    int absCarY = (lastCarY < 0) ? (-lastCarY)
      : (lastCarY);
    int absTrackPos = (currentTrackPos < 0) ? (-currentTrackPos)
      : (currentTrackPos);
    int cmpCarSign = (lastCarY > 0) ? (1)
      : ((lastCarY < 0) ? (-1) : (0));
    int cmpTrackSign = (currentTrackPos > 0) ? (1)
      : ((currentTrackPos < 0) ? (-1) : (0));
    // At or past the paddle's |y| on the paddle's own side of y = 0.
    aligned = (absCarY >= absTrackPos) && (cmpCarSign == cmpTrackSign);

    // On the active side's half (negative y for side 0, positive y for side 1).
    if ((activeSide == 0 && (lastCarY < 0))
        || (activeSide == 1 && (lastCarY > 0))) {
      approach = true;
    } else {
      approach = false;
    }
    // Entered the active side's half during this step, so check where the path crossed y = 0.
    if (prevApproach && approach) {
      ShotScreen.resetPhase(activeSide);
      pointAtY(scratchPosB, 0);
      // The crossing height lies from just below the table top up to the net top, and x within the
      // net's half width.
      if (scratchPosB[2] < tableHeight + netHeight
          && scratchPosB[2] > tableHeight - edgeMargin) {
        absCarY = (scratchPosB[0] < 0) ? (-scratchPosB[0])
          : (scratchPosB[0]);
        if (absCarY < netHalfWidth) {
          // Below the top band: the ball hits the net, stops at it and bounces back with half the
          // x and y speed and no spin; the side due to hit is credited.
          if (scratchPosB[2] < tableHeight + netHeight - edgeMargin) {
            netHit = true;
            carPos[0] = scratchPosB[0];
            carPos[1] = scratchPosB[1];
            carPos[2] = scratchPosB[2];
            carVel[0] = (carVel[0] / 2);
            carVel[1] = (-carVel[1] / 2);
            carSpin[0] = 0;
            carSpin[1] = 0;
            announceEvent(2, 1 - activeSide);
          } else {
            // In the top band the ball clips over. On a serve (returnCount 0) that is event 1,
            // replayed without a point; in a rally play continues with a weaker, upward bounce.
            if (returnCount == 0) {
              announceEvent(1, currentSide);
            }
            carVel[2] = (carVel[2] < 0) ? (-carVel[2])
              : (carVel[2]);
            carVel[2] = (carVel[2] / 3);
            carVel[0] = (carVel[0] / 2);
            carVel[1] = (carVel[1] / 2);
            carSpin[1] = 0;
          }
        }
      }
    }

    if (MainMenu.pendingState == 0 || paused) {
      int[] trackPair;
      trackPair = trackPos[activeSide];
      // The ball reached the active paddle's y during this step.
      if (prevAligned && aligned) {
        int leftEdge = trackPair[0] - halfPaddleSize;
        int rightEdge = trackPair[0] + halfPaddleSize;
        pointAtY(scratchPosA, trackPair[1]);
        // On the serve the height always matches, so a serve is judged only on x.
        if (phaseCounter == -2) {
          scratchPosA[2] = trackPair[2];
        }

        int delta;
        absCarY = (scratchPosA[2] - trackPair[2]);
        delta = (absCarY < 0) ? (-absCarY) : (absCarY);

        // Hit when the crossing point is strictly within half a paddle in x and less than half a
        // paddle away in z.
        if (scratchPosA[0] > leftEdge 
            && scratchPosA[0] < rightEdge 
            && delta < halfPaddleSize) {

          int midpoint = (leftEdge + rightEdge) / 2;
          int offset = scratchPosA[0] - midpoint;
          // Contact offset as a fraction of paddle size, from -0.5 at one edge to 0.5 at the
          // other.
          int ratio = (int)(((long)offset << 16) / paddleSize);

          carPos[0] = scratchPosA[0];
          carPos[1] = scratchPosA[1];
          carPos[2] = scratchPosA[2];

          int steer;
          // Only a human side 0 steers. The fraction times -6.0 gives an angle from 3.0 to -3.0: a
          // hit at the right edge (offset 1.25) gives -3.0.
          if (activeSide != 1 && !MainMenu.autoPlay) {
            steer = (((ratio ^ 0xfffa0000) & 134217728) != 0)
              ? (-(int)(((long)(-ratio) * -393216L) >> 16))
              : ((int)(((long)ratio * -393216L) >> 16));
          } else {
            steer = 0;
          }
          hitBall(steer);

        } else {
          // A miss while an event is recorded ends the rally; a miss with no event lets the ball
          // fly on to the floor tests.
          if (eventCode != 0 && state == 2) {
            setState(4);
            return;
          }
        }
      }
    }

    int trackValue = trackPos[activeSide][1];
    absCarY = (lastCarY < 0) ? -lastCarY : lastCarY;
    absTrackPos = (trackValue < 0) ? -trackValue : trackValue;
    cmpCarSign = (lastCarY > 0) ? 1 : ((lastCarY < 0) ? (-1) : 0);
    cmpTrackSign = (trackValue > 0) ? 1 : ((trackValue < 0) ? (-1) : 0);
    // Before the paddle plane: closer to y = 0 than the paddle, or on the other side of y = 0.
    prevAligned = (absCarY < absTrackPos) || (cmpCarSign == (-cmpTrackSign));

    // On the half away from the active side; a following step on its own half sets off the net
    // test.
    if ((activeSide == 0 && (lastCarY > 0))
        || (activeSide == 1 && (lastCarY < 0))) {
      prevApproach = true;
    } else {
      prevApproach = false;
    }

    // Saved so the next step can see a change from above to below.
    wasAboveFloor = !belowFloor;
    wasAboveTable = !belowTable;

    lastPosCopy[0] = carPos[0];
    lastPosCopy[1] = carPos[1];
    lastPosCopy[2] = carPos[2];
  }

  private void flipSide() {
    currentSide = 1 - currentSide;
    turnCounter = 0;
    turnDone = false;
  }

  /**
   * Switches to newState, clears bit value 16 of GameScreen.keyState, restarts stateTime, runs the
   * state's setup and then tells ShotScreen about the change.
   */
  public final void setState(int newState) {
    GameScreen.keyState &= -17;
    state = newState;
    stateTime = 0;
    switch (state) {
      // State 1, before a serve: parks the ball, clears AI streaks and the side-1 camera goal, and
      // flips the server if rotation is due.
      case 1:
        prepareTurn();
        slotUsed[0] = false;
        slotUsed[1] = false;
        recentIndex = 0;
        camTarget[0] = 0;
        camTarget[1] = -trackHalfLength;
        camTarget[2] = baseHeight;
        camFlag = false;
        if (turnDone) {
          flipSide();
        }
        scheduleReset();
        break;
      case 2:
        trailTimer = 0;
        trailIndex = 0;
        trailCount = 0;
        break;
      case 4:
        // State 4 scores the recorded event once on entry.
        resolveEvent();
        runningFlag = false;
        stateTimer = 0;
        break;
      case 5:
        stateTimer = 0;
        break;
      case 0:
        // State 0 starts its timer at 1.0.
        stateTimer = 0x10000;
        scheduleReset();
        break;
      case 3:
        runningFlag = false;
        stateTimer = 0;
        break;
    }

    ShotScreen.onStateChange(newState);
  }

  /**
   * Per-frame update. It holds the ball on the server's paddle in state 1 and rebuilds paddle
   * positions. In state 2 it runs fixed steps with their input and AI updates, then ends the rally
   * once the ball is clearly dead.
   */
  public final void tick() {
    int step = FrameClock.frameDelta;
    int guard;
    stateTime += step;
    if (state == 1) {
      // Before the serve the ball follows the server's paddle.
      carPos[0] = trackPos[currentSide][0];
      carPos[1] = trackPos[currentSide][1];
      carPos[2] = trackPos[currentSide][2];
    }
    updatePaddles();
    if (state == 2) {
      // In play, paused is true exactly while side 0 is due to hit.
      boolean idle = activeSide == 0 || (state == 1 && currentSide == 0);
      if (paused != idle) {
        paused = idle;
      }

      if (MainMenu.pendingState == 0 || paused) {
        // With frameDelta 8192, tickTimer starts at -8192; two steps bring it to -4096, the third
        // pass finds the guard at 0 and the rest of the time is dropped.
        tickTimer -= step;
        guard = 3;
        // At most two fixed 2048 steps per frame.
        while (tickTimer < 0) {
          if (--guard <= 0) {
            break;
          }
          // Input and paddle AI run before each ball step, so the paddle test sees paddle
          // positions for this step.
          if (!MainMenu.autoPlay) {
            GameApp.gameState.updatePlayerInput(2048);
            if (MainMenu.pendingState == 0) {
              GameApp.gameState.updateAutoPaddle(2048, 1);
            }
          } else {
            GameApp.gameState.updateAutoPaddle(2048, 0);
            GameApp.gameState.updateAutoPaddle(2048, 1);
          }
          stepBall();
          tickTimer += 2048;
          // A pending menu state stops stepping for this frame and drops the rest of the time
          // owed.
          if (MainMenu.pendingState != 0) {
            tickTimer = 0;
            break;
          }
        }
        // Dropping the backlog keeps slow frames from piling up steps for later frames.
        if (guard == 0) {
          tickTimer = 0;
        }
      }

    } 
    if (state == 2) {
      int magX = (carPos[0] < 0) ? (-carPos[0])
        : (carPos[0]);
      int magY = (carPos[1] < 0) ? (-carPos[1])
        : (carPos[1]);
      // Ends a rally after more than three bounce counts, or once the ball is over twice the
      // table's width or length from the centre. A ball not bounced on the receiver's half credits
      // the receiver; otherwise the hitter is credited.
      if (phaseCounter > 3
        || magX > trackWidth * 2
        || magY > trackLength * 2) {
        if (phaseCounter <= 0) {
          announceEvent(3, 1 - activeSide);
        } else {
          announceEvent(4, activeSide);
        }
        setState(4);
      }
    }
  }

  /**
   * Turns a pending state into runningFlag once and clears the pending marker.
   */
  private void scheduleReset() {
    if (pendingState != -1) {
      runningFlag = true;
      pendingState = -1;
    }
  }

  /**
   * True while MainMenu.pendingState is 0 or after scheduleReset has set runningFlag.
   */
  public static boolean isPlaying() {
    if (MainMenu.pendingState == 0 || runningFlag) {
      return true;
    }
    return false;
  }

  /**
   * Raw percentage from the side's character row, e.g. the skill level in column 3.
   */
  private static int baseForSlot(int slot, int column) {
    int value = tableValue(playerCharacter[slot], column);
    return value;
  }

  /**
   * Same value as baseForSlot, as a 16.16 fraction.
   */
  private static int scaleForSlot(int slot, int column) {
    return scaledValue(playerCharacter[slot], column);
  }

  public static final int tableValue(int row, int column) {
    return tableData[row][column];
  }

  /**
   * Percentage to 16.16 fraction: 50 becomes (50 << 16) / 100 = 32768, or 0.5.
   */
  private static int scaledValue(int sideIndex, int column) {
    int value = tableValue(sideIndex, column) << 16;
    int denom = 100 << 16;
    return (int)(((long)value << 16) / (long)denom);
  }

  public static int[] rowFor(int index) {
    return sideTable[index];
  }

  /**
   * Chooses character rows for both sides and recomputes their sideTable rows; needed before AI
   * play reads sideTable.
   */
  public static void setCharacters(int first, int second) {
    playerCharacter[0] = first;
    playerCharacter[1] = second;
    fillRowValues(0, first);
    fillRowValues(1, second);
  }

  /**
   * Each entry lerps a column fraction between fixed bounds. Column 0 maps to 2..3 and 24..32,
   * column 2 to 0.5..1 and 1.5..2, column 1 to 0.5..1 and 3..4.
   */
  private static void fillRowValues(int index, int cls) {
    int lowA = scaledValue(cls, 0);
    int lowB = lowA;
    int highA = scaledValue(cls, 2);
    int highB = scaledValue(cls, 1);
    int[] entry = sideTable[index];
    entry[0] = ShotScreen.lerp(lowA, 131072, 196608);
    entry[1] = ShotScreen.lerp(lowB, 1572864, 2097152);
    entry[2] = ShotScreen.lerp(highA, 32768, 65536);
    entry[3] = ShotScreen.lerp(highA, 98304, 131072);
    entry[4] = ShotScreen.lerp(highB, 32768, 65536);
    entry[5] = ShotScreen.lerp(highB, 196608, 262144);
  }

  /**
   * Reaction delay = (1 - column 4 fraction), times 1.0 for the hitter or 0.75 for the receiver,
   * halved in hard mode. Row 0's 17 gives 0.83 * 0.75, about 0.62 for a receiver.
   */
  private static int reactionDelay(int side, boolean flag) {
    int value = 65536 - scaledValue(playerCharacter[side], 4);
    int multiplier = flag ? (65536) : (49152);
    int out = (((value ^ multiplier) & 134217728) != 0)
    ? (-(int)(((long)(-value) * (long)multiplier) >> 16))
    : ((int)(((long)value * (long)multiplier) >> 16));
    
    if (MainMenu.hardMode) {
      out = out / 2;
    }
    return out;
  }

  /**
   * Picks the paddle goal for a side each frame. Before its own serve the server keeps its current
   * depth and height. While its reaction timer runs, the goal is the paddle itself. Then the
   * hitting side aims at the predicted targetPos (its rest point on the serve), and the waiting
   * side goes to its rest point or, for side 1, to camTarget.
   */
  public final void updateAiGoal(int side) {
    // Only y and z are pinned here, so x keeps whatever goal was set before.
    if (currentSide == side && phaseCounter == -2) {
      cameraPos[side][1] = trackPos[side][1];
      cameraPos[side][2] = trackPos[side][2];
    } else if (reactionTimer[side] > 0) {
      reactionTimer[side] -= FrameClock.frameDelta;
      cameraPos[side][0] = trackPos[side][0];
      cameraPos[side][1] = trackPos[side][1];
      cameraPos[side][2] = trackPos[side][2];
    } else {
      reactionTimer[side] = 0;
      if (activeSide == side) {
        if (phaseCounter == -2) {
          cameraPos[side][0] = 0;
          cameraPos[side][1] = side == 0 ? (-trackHalfLength) : (trackHalfLength);
          cameraPos[side][2] = baseHeight;
        } else {
          cameraPos[side][0] = targetPos[0];
          cameraPos[side][1] = targetPos[1];
          cameraPos[side][2] = targetPos[2];
        }
      } else {
        if (side == 1) {
          cameraPos[side][0] = camTarget[0];
          cameraPos[side][1] = camTarget[1];
          cameraPos[side][2] = camTarget[2];
        } else {
          cameraPos[side][0] = 0;
          cameraPos[side][1] = side == 0 ? (-trackHalfLength) : (trackHalfLength);
          cameraPos[side][2] = baseHeight;
        }
      }
    }
  }

  /**
   * Says whether planAiShot's strategy rule may be used now, judged by the ball, the goal and the
   * opponent paddle's position and movement. Rules 4, 5, 7, 8 and any unknown index are always
   * allowed.
   */
  private boolean canUseTarget(int side, int rule) {
    int[] settings = rowFor(side);

    int deltaX = cameraPos[side][0] - carPos[0];
    int deltaY = cameraPos[side][1] - carPos[1];
    // Distance in the x-y plane from ball to goal, then divided by vy; vy must not be zero.
    int distanceSq = FixedMath.sqrtFixed((int)((long)deltaX * (long)deltaX >> 16)
        + (int)((long)deltaY * (long)deltaY >> 16));
    distanceSq = (int)(((long)distanceSq << 16) / carVel[1]);

    int other = 1 - side;

    int diffFromCamera = (cameraPos[side][0] - trackPos[other][0]);
    int absDiffFromCamera = (diffFromCamera < 0) ? (-diffFromCamera)
      : (diffFromCamera);

    int diffFromLeftWall = (wallBounds[side][1][0] - trackPos[other][0]);
    int absDiffFromLeftWall = (diffFromLeftWall < 0) ? (-diffFromLeftWall)
      : (diffFromLeftWall);

    int diffFromRightWall = (wallBounds[side][0][0] - trackPos[other][0]);
    int absDiffFromRightWall = (diffFromRightWall < 0) ? (-diffFromRightWall)
      : (diffFromRightWall);

    // Reciprocal of sideTable entry 3; entry 3 lies between 1.5 and 2, so this ranges from about
    // 0.5 to 0.667.
    int invSteer = (int)(4294967296L / (long)settings[3]);

    switch (rule) {
      case 0: {
        // Rule 0: the opponent paddle is more than 5.0 closer in x to one far corner than to the
        // other.
        if (absDiffFromRightWall > absDiffFromLeftWall + 327680) {
          return true;
        }
        if (absDiffFromLeftWall > absDiffFromRightWall + 327680) {
          return true;
        }
        return false;
      }
      case 1: {
        // Rule 1: the time value is at least half of invSteer, and the goal is at least a quarter
        // of the width away in x from the opponent paddle. Rule 6 drops the width test.
        if (invSteer / 2 <= distanceSq && absDiffFromCamera >= quarterWidth) {
          return true;
        }
        return false;
      }
      case 2: {
        // Rule 2: the opponent stands back more than a sixth of the table beyond its end line.
        if (other == 1) {
          int val = trackPos[other][1];
          int absVal = val < 0 ? (-val) : val;
          if (absVal >= sixthLength + trackHalfLength) {
            return true;
          }
          return false;
        }
        int val = trackPos[other][1];
        if (val <= -(sixthLength + trackHalfLength)) {
          return true;
        }
        return false;
      }
      case 3: {
        // Rule 3: the opponent paddle is moving sideways.
        int val = sideSpeed[other];
        int absVal = val < 0 ? (-val) : val;
        if (absVal > 0) {
          return true;
        }
        return false;
      }
      case 4:
      case 5:
      case 7:
      case 8:
        return true;
      case 6: {
        if (invSteer / 2 <= distanceSq) {
          return true;
        }
        return false;
      }
      default:
        return true;
    }
  }

  /**
   * Chooses a shot plan for a computer side. It aims the goal at the predicted targetPos, measures
   * angles from there to both far corners, then picks a strategy by weighted chance unless a
   * strategy-4 streak is running. From that it sets targetKind, targetScale and targetSub for use
   * elsewhere.
   */
  public final void planAiShot(int side) {

    // The goal is set to the ball's predicted point before any other measurement, so everything
    // below is measured from it.
    cameraPos[side][0] = targetPos[0];
    cameraPos[side][1] = targetPos[1];
    cameraPos[side][2] = targetPos[2];

    int deltaX = cameraPos[side][0] - carPos[0];
    int deltaY = cameraPos[side][1] - carPos[1];
    int distSq = FixedMath.sqrtFixed((int)((long)deltaX * (long)deltaX >> 16)
        + (int)((long)deltaY * (long)deltaY >> 16));
    distSq = (int)(((long)distSq << 16) / carVel[1]);

    // Skill percentage, compared with weightsA to decide which strategies this side may use.
    int slot = baseForSlot(side, 3);

    int[] tmp;
    tmp = new int[2];
    // dotA and dotB are the angles from the goal to the first and second far corners of this
    // side's wallBounds.
    tmp[0] = (wallBounds[side][0][0] - cameraPos[side][0]);
    tmp[1] = (wallBounds[side][0][1] - cameraPos[side][1]);
    int dotA = directionAngle(tmp);
    VectorMath.length2D(tmp);

    tmp = new int[2];
    tmp[0] = (wallBounds[side][1][0] - cameraPos[side][0]);
    tmp[1] = (wallBounds[side][1][1] - cameraPos[side][1]);
    int dotB = directionAngle(tmp);
    VectorMath.length2D(tmp);

    int other = 1 - side;
    int rightDist = wallBounds[side][1][0] - trackPos[other][0];
    int absRightDist = (rightDist < 0) ? (-rightDist)
      : (rightDist);
    int leftDist = wallBounds[side][0][0] - trackPos[other][0];
    int absLeftDist = (leftDist < 0) ? (-leftDist)
      : (leftDist);
    // Each angle's size divided by 24.0, clamped to 0..1; trimA comes from dotB and trimB from
    // dotA.
    int trimA = (int)(((long)(dotB < 0 ? (-dotB) : (dotB)) << 16) / 1572864L);
    if (trimA < 0) {
      trimA = 0;
    } else if (trimA > 65536) {
      trimA = 65536;
    }
    int trimB = (int)(((long)(dotA < 0 ? (-dotA) : (dotA)) << 16) / 1572864L);
    if (trimB < 0) {
      trimB = 0;
    } else if (trimB > 65536) {
      trimB = 65536;
    }

    // A corner counts as close when its trim is below 2.5 times the time value plus 0.5.
    int range = (int)(163840L * (long)distSq >> 16) + 32768;
    boolean leftClose = trimB < range;
    boolean rightClose = trimA < range;

    // Only targetSub is cleared here: cases 0, 3 and 5 may keep targetKind or targetScale from the
    // previous call.
    targetSub = 0;

    if (slotState[side] != 4) {
      // Weighted pick among the strategies this side is allowed to use.
      int total = 0;
      for (int idx = 0; idx < 9; idx++) {
        if (slot >= weightsA[idx] && canUseTarget(side, idx)) {
          bucketRange[idx][0] = total;
          total += weightsB[idx];
          bucketRange[idx][1] = total;
          bucketIndex[idx] = idx;
        } else {
          bucketRange[idx][0] = 0;
          bucketRange[idx][1] = 0;
        }
      }
      // Example: skill 40 with every rule allowed opens strategies 0, 1 and 5 to 8, a total of
      // 70+50+50+20+10+30 = 230. A roll equal to the total, or a total of 0, matches no bucket and
      // keeps the previous strategy.
      int roll = randomInRange(0, total);
      for (int idx = 0; idx < bucketIndex.length; idx++) {
        int lo = bucketRange[idx][0];
        int hi = bucketRange[idx][1];
        if (roll >= lo && roll < hi) {
          slotState[side] = bucketIndex[idx];
          break;
        }
      }
    }

    // Acts on the chosen strategy; kinds 2 and 3 are remapped by corner angle after the switch.
    switch (slotState[side]) {
      case 0: {
        // Strategy 0: aim at kind 2 or 3 depending on which corner the opponent is more than 5.0
        // farther from.
        if (absLeftDist > absRightDist + 327680) {
          targetKind = 2;
          targetScale = 65536;
          break;
        }
        if (absRightDist > absLeftDist + 327680) {
          targetKind = 3;
          targetScale = 65536;
        }
        break;
      }
      case 1:
      case 6: {
        targetKind = 1;
        targetScale = 65536;
        // Strategies 1 and 6: kind 1, with an even chance of a corner from the trims, then an even
        // chance of a corner from the opponent's distances; the sign of that corner's angle fixes
        // targetSub.
        if (randomInRange(0, 100) < 50) {
          targetSub = trimA > trimB ? 3 : 2;
        } else if (randomInRange(0, 100) < 50) {
          targetSub = absRightDist > absLeftDist ? 3 : 2;
        }
        if (targetSub != 0) {
          targetSub = ((targetSub == 2) ? dotA : dotB) > 0 ? 2 : 3;
        }
        break;
      }
      case 2:
      case 7: {
        targetKind = 5;
        targetScale = 65536;
        break;
      }
      case 3: {
        // Strategy 3 plays against the opponent's sideways movement, toward whichever corner is
        // close on the side it moves away from.
        boolean sideDrift = other == 0 ? sideSpeed[0] > 0 : sideSpeed[1] < 0;
        boolean sideDriftBack = other == 0 ? sideSpeed[0] < 0 : sideSpeed[1] > 0;
        if (sideDrift && rightClose) {
          targetKind = 3;
          targetScale = 65536;
          break;
        }
        if (sideDriftBack && leftClose) {
          targetKind = 2;
          targetScale = 65536;
        }
        break;
      }
      // Strategy 4 is a streak over calls. The first call picks a random kind 2 or 3 and a count
      // of 2 to 4. Each later call repeats that kind and counts down. At zero it plays the other
      // kind once and releases the strategy with -1.
      case 4: {
        if (slotUsed[side]) {
          if (slotTimers[side] <= 0) {
            targetKind = slotKinds[side] == 2 ? 3 : 2;
            targetScale = 65536;
            slotState[side] = -1;
            break;
          }
          targetKind = slotKinds[side];
          targetScale = 65536;
          slotTimers[side]--;
          break;
        }
        // The first call in a streak sets the kind but not targetScale.
        slotUsed[side] = true;
        slotTimers[side] = randomInRange(2, 4);
        targetKind = randomInRange(0, 1) == 0 ? 2 : 3;
        slotKinds[side] = targetKind;
        break;
      }
      // Strategy 5: a random corner with no change to targetScale.
      case 5: {
        targetKind = randomInRange(0, 100) > 50 ? 3 : 2;
        break;
      }
      case 8: {
        targetKind = 4;
        targetScale = 65536;
        break;
      }
      default:
        break;
    }
    // Kinds 2 and 3 end as 2 when the matching corner's angle is positive and 3 otherwise.
    if (targetKind == 2 || targetKind == 3) {
      int dot = (targetKind == 2) ? dotA : dotB;
      aiScale = 65536;
      targetKind = dot > 0 ? 2 : 3;
    }
  }

  /**
   * Angle of a 2D vector from x over its length, through FixedMath.asinFixed; the vector must not
   * have zero length.
   */
  private static int directionAngle(int[] vec) {
    int magnitude = VectorMath.length2D(vec);
    int ratio = (int)(((long)vec[0] << 16) / magnitude);
    return FixedMath.asinFixed(ratio);
  }

  /**
   * With autoPlay both sides are computer-driven; otherwise only side 1, and only while
   * MainMenu.pendingState is 0.
   */
  public static boolean isComputerSide(int side) {
    if (MainMenu.autoPlay || (MainMenu.pendingState == 0 && side == 1)) {
      return true;
    }
    return false;
  }
}
