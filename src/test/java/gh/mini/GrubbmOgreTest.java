package gh.mini;

import static org.junit.Assert.*;

import gh.shared.Scan;
import gh.shared.ScanMsg;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.regex.*;
import org.junit.*;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.robotinterfaces.peer.ITeamRobotPeer;
import robocode.util.Utils;

/** Battles of 3 rounds in the real engine, which loads GrubbmOgre from the build output as robot 0. */
public class GrubbmOgreTest {
	static final String DUCKS = "gh.mini.GrubbmOgre*,sample.SittingDuck,sample.SittingDuck,sample.SittingDuck";
	static final Pattern PRINTED_SHOT = Pattern.compile("LS: (\\d+) FS: (\\d+)");
	static RobocodeEngine engine;
	final List<List<ITurnSnapshot>> rounds = new ArrayList<>();
	double killBonus;

	@BeforeClass public static void start() { engine = new RobocodeEngine(); }
	@AfterClass public static void stop() { engine.close(); }

	void battle(int width, int height, String robots) {
		BattleAdaptor listener = new BattleAdaptor() {
			public void onRoundStarted(RoundStartedEvent e) { rounds.add(new ArrayList<>()); }
			public void onTurnEnded(TurnEndedEvent e) { rounds.get(rounds.size() - 1).add(e.getTurnSnapshot()); }
			public void onBattleCompleted(BattleCompletedEvent e) { killBonus = e.getIndexedResults()[0].getBulletDamageBonus(); }
		};
		engine.addBattleListener(listener);
		// Passing true waits for the battle to end, so the rounds are filled before the checks
		// run. The engine is shared by all tests, so the listener is removed again to keep it from
		// filling an earlier test's rounds.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(width, height), engine.getLocalRepository(robots)), true);
		engine.removeBattleListener(listener);
	}

	static IRobotSnapshot ogre(List<ITurnSnapshot> round, int turn) { return round.get(turn).getRobots()[0]; }

	static double turned(double from, double to) { return Math.toDegrees(Utils.normalRelativeAngle(to - from)); }

	/** Checks each bullet of a GrubbmOgre against the turn before it left the gun, when the robot chose to fire. */
	int checkShots() {
		int shots = 0;
		for (List<ITurnSnapshot> round : rounds) {
			// A bullet shows up in every turn it flies. Only its first turn counts, since that one
			// directly follows the shot.
			Set<Integer> seen = new HashSet<>();
			for (int t = 1; t < round.size(); t++)
				for (IBulletSnapshot b : round.get(t).getBullets()) {
					IRobotSnapshot me = round.get(t - 1).getRobots()[b.getOwnerIndex()];
					// Explosions, and the blow a team leader's death deals its teammates, are no shots.
					if (b.isExplosion() || b.getPower() > 3 || !seen.add(b.getBulletId()) || !me.getName().startsWith("gh.")) continue;
					shots++;
					// Only a gun at heat 0 can fire, so the turn before the bullet appears must
					// show a cold gun.
					assertEquals(0, me.getGunHeat(), 0);
					boolean onEnemy = false;
					// It aims on the turn before, or on the one before that when it skipped a turn.
					for (int back = 1; back <= Math.min(2, t); back++) {
						IRobotSnapshot at = round.get(t - back).getRobots()[b.getOwnerIndex()];
						for (IRobotSnapshot it : round.get(t - back).getRobots()) {
							// Each robot on that turn gives the power a shot at it would have.
							// That is the band for its distance, capped by a fifth of the ogre's
							// energy and by a quarter of the target's energy plus 0.2. A duck 400
							// away with 4 energy gives min(1.9, 1.2) = 1.2.
							double d = Math.hypot(it.getX() - at.getX(), it.getY() - at.getY());
							// The engine raises a power below 0.1 to 0.1.
							double power = Math.max(.1, Math.min(at.getEnergy() / 5, Math.min(it.getEnergy() / 4 + .2, d > 850 ? .1 : d > 700 ? .49 : d > 250 ? 1.9 : 3)));
							onEnemy |= !it.getName().startsWith("gh.") && Math.abs(power - b.getPower()) < 1e-9
									&& Math.abs(turned(b.getHeading(), Math.atan2(it.getX() - at.getX(), it.getY() - at.getY()))) < 5;
						}
					}
					assertTrue("bullet of " + b.getPower() + " in turn " + t, onEnemy);
				}
		}
		return shots;
	}

	/** Counts the turns in which a robot printed "LS: … FS: …" for a shot that no teammate held. */
	int printedShots(int robot) {
		Set<String> shots = new HashSet<>(); // a robot that skipped a turn prints twice in one
		for (List<ITurnSnapshot> round : rounds)
			for (ITurnSnapshot turn : round) {
				Matcher m = PRINTED_SHOT.matcher(turn.getRobots()[robot].getOutputStreamSnapshot());
				while (m.find()) if (!m.group(1).equals(m.group(2))) shots.add(turn.getRound() + ":" + m.group(1));
			}
		return shots.size();
	}

	@Test public void startsInItsColoursAndDrivesLegsAwayFromWalls() {
		battle(800, 600, "gh.mini.GrubbmOgre*,sample.Crazy,sample.SpinBot,sample.Walls");
		int turns = 0, walls = 0;
		for (List<ITurnSnapshot> round : rounds) {
			boolean ahead = false, back = false;
			for (int t = 1; t < round.size() && ogre(round, t).getState() != RobotState.DEAD; t++, turns++) {
				IRobotSnapshot r = ogre(round, t);
				assertEquals(0xffff0000, r.getBodyColor());
				assertEquals(0xff000000, r.getGunColor());
				assertEquals(0xffff0000, r.getRadarColor());
				// Only the first turn of each wall hit counts.
				walls += r.getState() == RobotState.HIT_WALL && ogre(round, t - 1).getState() != RobotState.HIT_WALL ? 1 : 0;
				ahead |= r.getVelocity() > 0;
				back |= r.getVelocity() < 0;
			}
			assertTrue(ahead && back);
		}
		// Fewer than one wall hit per 250 living turns.
		assertTrue(walls + " runs into a wall in " + turns + " turns", walls * 250 < turns);
	}

	@Test public void sweepsLocksAndMovesOnToTheNextTarget() {
		battle(800, 600, DUCKS);
		// Three ducks in each of three rounds, each worth a bonus of 20 when killed by bullets.
		assertEquals("every duck falls to its bullets", 3 * 3 * 20, killBonus, 1e-6);
		for (List<ITurnSnapshot> round : rounds) {
			int sweeping = 0, lastSweep = 0; // the last turn of a sweep, the radar turning right of the gun at full speed
			for (int t = 1; t < round.size(); t++) {
				IRobotSnapshot was = ogre(round, t - 1), is = ogre(round, t);
				sweeping = turned(was.getRadarHeading() - was.getGunHeading(), is.getRadarHeading() - is.getGunHeading()) > 40 ? sweeping + 1 : 0;
				// Seven turns of over 40 degrees each make more than 280 degrees, which counts as
				// a sweep.
				if (sweeping < 7) continue;
				// While the ogre and at least two ducks live, sweeps come no more than 25 turns
				// apart.
				if (Arrays.stream(round.get(t).getRobots()).filter(r -> r.getState() != RobotState.DEAD).count() > 2)
					assertTrue("sweeps in turns " + lastSweep + " and " + t, lastSweep == 0 || t - lastSweep <= 25);
				lastSweep = t;
			}
		}
	}

	@Test public void firesCoolAndWithin5DegreesWithTheCappedPowerOfItsBand() {
		battle(800, 600, DUCKS);
		int shots = checkShots();
		assertTrue(shots > 30);
		assertEquals(shots, printedShots(0));
	}

	@Test public void backsOffTheOtherWayAfterRamming() {
		battle(400, 400, DUCKS + ",sample.SittingDuck,sample.SittingDuck");
		int rams = 0, same = 0;
		for (List<ITurnSnapshot> round : rounds)
			for (int t = 2; t + 1 < round.size(); t++) {
				double before = ogre(round, t - 1).getVelocity();
				// The engine shows HIT_ROBOT on the robot at fault. While braking for a new leg, the ram ends that one.
				if (ogre(round, t).getState() != RobotState.HIT_ROBOT || before == 0 || Math.abs(before) < Math.abs(ogre(round, t - 2).getVelocity())) continue;
				rams++;
				// The turn after the ram should show the velocity's sign reversed.
				same += before * ogre(round, t + 1).getVelocity() > 0 ? 1 : 0;
			}
		// A ram in the turn a new leg starts, or in a skipped turn, may seldom go on the same way.
		assertTrue(same + " of " + rams + " rams went on the same way", rams > 3 && same * 5 <= rams);
	}

	@Test public void spinsGunRightAndRadarLeftAfterWinning() {
		battle(800, 600, DUCKS);
		for (List<ITurnSnapshot> round : rounds)
			for (int t = round.size() - 10; t < round.size(); t++) {
				assertTrue(turned(ogre(round, t - 1).getGunHeading(), ogre(round, t).getGunHeading()) > 0);
				assertTrue(turned(ogre(round, t - 1).getRadarHeading(), ogre(round, t).getRadarHeading()) < 0);
			}
	}

	@Test public void teamAimsOnlyAtEnemies() {
		battle(800, 600, "gh.mini.GrubbmOgres*,sample.Crazy,sample.SpinBot,sample.Walls");
		int shots = checkShots();
		assertTrue(shots > 30);
		assertEquals(shots, printedShots(0) + printedShots(1));
	}

	/** A scan of a robot straight north of GrubbmOgre, which stands at 0, 0. */
	static Scan scan(String name, double distance, double energy) {
		Scan scan = new Scan();
		scan.name = name;
		// Straight north of the origin, y equals the distance and x stays 0.
		scan.y = scan.distance = distance;
		scan.energy = energy;
		return scan;
	}

	@Test public void scanMessageSurvivesSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new ScanMsg(scan("sample.Walls", 400, 50)));
		Scan scan = ((ScanMsg) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).msg;
		assertEquals("sample.Walls 0.0 400.0 50.0 400.0", scan.name + " " + scan.x + " " + scan.y + " " + scan.energy + " " + scan.distance);
	}

	static String choose(GrubbmOgre ogre, String name, double distance, double energy) throws Exception {
		ogre.doChangeTarget(scan(name, distance, energy));
		// The chosen target is held in a private field, read here by reflection.
		Field target = GrubbmOgre.class.getDeclaredField("target");
		target.setAccessible(true);
		return target.get(ogre) == null ? null : ((Scan) target.get(ogre)).name;
	}

	@Test public void choosesTheNearerAndWeakerEnemyNeverATeammate() throws Exception {
		GrubbmOgre ogre = new GrubbmOgre();
		ogre.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITeamRobotPeer.class},
				(proxy, method, args) -> method.getName().equals("isTeammate") ? args[0].equals("mate") : 0.0));
		// A teammate alone leaves no target.
		assertNull(choose(ogre, "mate", 100, 50));
		assertEquals("weak", choose(ogre, "weak", 500, 15));
		assertEquals("weak", choose(ogre, "healthy", 350, 50)); // 350 * 1.2 against 500 * 0.75
		assertEquals("near", choose(ogre, "near", 60, 50));
		assertEquals("near", choose(ogre, "nearer", 10, 1)); // the target is within 80
		// Even when nearer and weaker, a teammate never replaces the target.
		assertEquals("near", choose(ogre, "mate", 5, 1));
	}
}
