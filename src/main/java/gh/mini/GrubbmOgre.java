/*
 * Drives a team robot in back-and-forth legs of varying length, turning away from walls by testing
 * a look-ahead point, and switches its radar between wide sweeps and a lock on one chosen enemy.
 * The run loop moves the robot and handles radar timing each tick. onScannedRobot sends every scan
 * to teammates, lets doChangeTarget pick the target, and while locked turns the body sideways to
 * that target, holds the radar on it and fires. calcAngleToWall and checkInPlayField read posx,
 * posy, myHeading and myCheckDistance, so the loop must set those first.
 */
package gh.mini;

import gh.shared.Scan;
import gh.shared.ScanMsg;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;

import robocode.HitRobotEvent;
import robocode.RadarTurnCompleteCondition;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.util.Utils;

public class GrubbmOgre extends TeamRobot
{
	private Scan target;
	private final int WALLAVOID = 35;
	private final double BLINDMANSTICK = 120.0;
	boolean robothit;
	double direction, hitdir;
	double posx, posy, newposx, newposy;
	double myHeading, myDistance, myCheckDistance, myTurnAngle;
	long currTime;
	double distance;
	long SWEEPTIMEOUT;
	private final int SCANNING = 1, LOCKING = 2, LOCKED = 3;
	long lastsweep;
	int radarState;
	long lastscan;
	long friendscan;

	/**
	 * run: GrubbmOgre's default behavior
	 */
	public void run() {
		// Set colors
		setColors(Color.red.brighter(), Color.black, Color.red.brighter());
		fieldWidth = getBattleFieldWidth();
		fieldHeight = getBattleFieldHeight();
		// Field inset 35 on every side, with corner arcs of 35/.7 = 50.
		playField=new RoundRectangle2D.Double(WALLAVOID, WALLAVOID,
											  fieldWidth - 2 * WALLAVOID , fieldHeight - 2 * WALLAVOID, WALLAVOID/.7, WALLAVOID/.7);
        
		// Robot main loop
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setTurnRadarRight(540);
        
        
		while(true) {
			currTime=getTime();
			if(Math.abs(getDistanceRemaining())<1) {
				// currTime/11 and currTime/29 are integer divisions, so the wave changes in steps;
				// its result lies within ±270 plus noise in [-50, 50), and its sign sets the
				// direction.
				distance=Math.sin(currTime/11)*Math.cos(currTime/29)*270+(Math.random()*100-50);
				direction=(distance>0)?1:-1;
				// After a collision the robot caused, a new leg heading the same way as the last
				// one is reversed.
				if(robothit) {
					if(direction==hitdir) {
						direction=-direction;
						distance=-distance;
					}
					robothit=false;
				}
				hitdir=direction;
				setAhead(distance);
			}
			myHeading=Utils.normalRelativeAngle(getHeadingRadians());
			myDistance=Math.abs(getDistanceRemaining());
			// Signed by direction, so when reversing the probe point lies behind the robot; it
			// reaches at most 120.
			myCheckDistance=Math.min(BLINDMANSTICK, myDistance)*direction;
			posx=getX();
			posy=getY();
			newposx=posx+(Math.sin(myHeading)*(myCheckDistance));
			newposy=posy+(Math.cos(myHeading)*(myCheckDistance));
			if(!playField.contains(newposx,newposy)) {
				// atan(tan(x)) folds the turn into (-90°, 90°): 170° becomes -10°, which gives the
				// same line of travel.
				myTurnAngle=Math.atan(Math.tan(calcAngleToWall()));
				setTurnRightRadians(myTurnAngle);
			}
			// Near the end of a sweep, gun and radar are aimed at the last target position; the
			// radar factor of 1000 asks for the largest turn toward it.
			if(radarState==SCANNING && getRadarTurnRemaining() < 46) {
				radarState=LOCKED;
				setTurnGunRightRadians(2*Utils.normalRelativeAngle(Math.atan2(target.x-posx,target.y-posy)-getGunHeadingRadians()));
				setTurnRadarRightRadians( 1000*Utils.normalRelativeAngle(Math.atan2(target.x - posx,target.y-posy)-getRadarHeadingRadians()));
			}
			if(radarState==LOCKED) {
				// After 20 locked ticks, a fresh 405° sweep looks for other robots.
				if(currTime-lastsweep>=SWEEPTIMEOUT) {
					lastsweep=currTime;
					radarState=SCANNING;
					setTurnRadarRight(405);
				}
			}
			execute();
		}
	}

	// Smallest turn (in 5 degree steps, either side) that keeps the look-ahead point inside the field
	public double calcAngleToWall() {
		double di;
		for(di=0; di < Math.PI; di=di+5*(Math.PI/180))   {
			if(checkInPlayField(di))
				break;
			// If no step before π fits, the returned value is the first one at or past π.
			if(checkInPlayField(-di)) {
				di=-di;
				break;
			}
		}
		return di;
	}

	public boolean checkInPlayField(double di) {
		double px,py;
		px=posx+(Math.sin(myHeading+di)*(myCheckDistance));
		py=posy+(Math.cos(myHeading+di)*(myCheckDistance));
		return playField.contains(px,py);
	}

	/**
	 * onScannedRobot: What to do when your robot scans another robot
	 */
	public void onScannedRobot(ScannedRobotEvent e) {
		Scan scanned;
		scanned=new Scan();
		double absoluteBearing;
		absoluteBearing=getHeadingRadians()+e.getBearingRadians();
        

		scanned.name=e.getName();
		scanned.x=getX()+e.getDistance()*Math.sin(absoluteBearing);
		scanned.y=getY()+e.getDistance()*Math.cos(absoluteBearing);
		scanned.distance=e.getDistance();
		scanned.energy=e.getEnergy();

		// Teammates are broadcast as well, so the whole team shares positions.
		doChangeTarget(scanned);
		try {
			broadcastMessage(new ScanMsg(scanned));
		} catch (IOException ex) {}

		// Matching this time against lastscan below stops firing in the same tick a teammate was
		// scanned.
		if(this.isTeammate(e.getName()))
			friendscan=getTime();

		if(target==null)
			return;
		if(!scanned.name.equals(target.name))
			return;

		if(radarState==SCANNING)
			return;

		// With a single other robot left, resetting lastsweep stops the lock timing out.
		if(1==getOthers()) lastsweep=currTime;
        
		lastscan=getTime();

		double bearingFromGun;
		bearingFromGun=Math.toDegrees(Utils.normalRelativeAngle(absoluteBearing-getGunHeadingRadians()));
		// Bearing plus 90° puts the body side-on to the enemy; atan(tan) picks the shorter turn.
		myTurnAngle=Math.atan(Math.tan(Utils.normalRelativeAngle(e.getBearingRadians()+(Math.PI/2))));
		setTurnRightRadians(myTurnAngle);
		// The 2.2 overshoot keeps the radar passing back over the target.
		setTurnRadarRightRadians(2.2*Utils.normalRelativeAngle(absoluteBearing-getRadarHeadingRadians()));

		double power;
		if (e.getDistance() > 850) {
			power=0.1;
		} else if (e.getDistance() > 700) {
			power=0.49;
		} else if (e.getDistance() > 250) {
			power=1.9;
		} else {
			power=3;
		}
		// Example: at 500 the base power is 1.9; an enemy with energy 4 caps it at 1.2.
		power=Math.min((getEnergy()/5),Math.min(((e.getEnergy()/4)+.2),power));


		setTurnGunRight(bearingFromGun);
		if (getGunHeat() == 0 && Math.abs(bearingFromGun) < 5 && getEnergy() > .1) {
			out.println("LS: " + lastscan + " FS: " + friendscan);
			if (lastscan != friendscan) {
				setFire(power);
				if(getOthers()>1) {
					lastsweep=currTime;
					radarState=SCANNING;
					setTurnRadarRight(405);
				}
			}
		}
	}

	public void onRobotDeath(RobotDeathEvent e) {
		// A distance of 9999 lets any enemy closer than 1200 replace the dead target.
		if(target!=null && target.name.equals(e.getName()))
			target.distance=9999;
	}

	public void onHitRobot(HitRobotEvent e) {
		if(e.isMyFault())
			robothit=true;
	}

	public void onWin(WinEvent e) {
		// Victory dance
		setTurnGunRight(Double.POSITIVE_INFINITY);
		setTurnRadarLeft(Double.POSITIVE_INFINITY);
		setTurnRight(10);
		ahead(10);
		waitFor(new RadarTurnCompleteCondition(this));
	}
	void doChangeTarget(Scan bot) {
		// Teammates never become targets; a new scan of the current target replaces its record.
		if(!isTeammate(bot.name)) {
			if(target==null)
				target=bot;
			else if(!bot.name.equals(target.name)) {
				double dist,battrac,tattrac;
				dist=Point2D.Double.distance(getX(),getY(),bot.x,bot.y);
				// Example: a candidate at 300 with energy 50 weighs 360, a target at 400 with
				// energy 60 weighs 400, so the target switches.
				battrac=(bot.energy<20)?dist*0.9:dist*1.2;
				tattrac=(target.energy<20)?target.distance*0.75:target.distance;
				if(battrac<tattrac&&target.distance>80&&dist<1200)
					target=bot;
			}
			else
				target=bot;
               
		}
	}
	double fieldWidth,fieldHeight;
	RoundRectangle2D.Double playField;
	/**
	 * Runs from the constructor: first leg direction, lock timeout and initial sweep state.
	 */
	private final void init() {
		hitdir=1;
		SWEEPTIMEOUT=20;
		radarState=SCANNING;
	}

	public GrubbmOgre() {
		init();
	}
}
