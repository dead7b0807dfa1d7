/*
 * Interprets a small per-character bytecode script whose rows are byte arrays with the opcode in
 * element 0, driving one MapCharacter through movement, waits, branches and game-state changes.
 * The script comes from a resource or is passed in ready-made. update() runs instructions back to
 * back while running is set, until it reaches one that takes several frames (opcodes 20, 28 and
 * 31). That instruction calls beginCheck(), and on each later update the checking block polls it
 * until it finishes and next() resumes execution. Both constructors leave running and checking
 * false, so nothing executes until resume() or a jump sets running. pc, regs, shortRegs and the
 * target point persist across calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationController {
	public AnimationController(MapCharacter character, int scriptId)
	{
		super();
		
		waiting = false;
		running = false;
		checking = false;
		actionRunner = null;

		regs = new int[10];
		shortRegs = new short[5];

		loadScript(scriptId);
		actor = character;
		actionRunner = new ActionRunner(actor);
	}
	
	public AnimationController(MapCharacter character, byte[][] scriptData)
	{
		super();
		
		waiting = false;
		running = false;
		checking = false;
		actionRunner = null;

		regs = new int[10];
		shortRegs = new short[5];

		script = scriptData;
		actor = character;
		actionRunner = new ActionRunner(actor);
	}
	
	private void loadScript(int scriptId)
	{
	        // The resource holds an int row count, then for each row a length byte followed by
	        // that many bytes; each row becomes one instruction.
	        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/ai/").append(scriptId).append(".hy").toString()));
	        try
	        {
			script = new byte[stream.readInt()][];
			for (int row = 0; row < script.length; row++)
			{
				script[row] = new byte[stream.readByte()];
				for (byte col = 0; col < script[row].length; col++)
					script[row][col] = stream.readByte();
			}
			stream.close();
	        }
		catch (IOException e)
	    {
		}
	}

	/**
	 * With counter other than -1 this jumps to an absolute row index; otherwise it scans for a
	 * label row (opcode 23 whose byte 1 equals lbl). In both cases next() then adds one, so
	 * execution resumes on the row after the target. If no label matches, pc and the run flags
	 * stay as they were.
	 */
	private void jumpTo(byte lbl, int counter)
	{
		if(counter != -1) {
			pc = counter;
			next();
		} else {
			for (int iter = 0; iter < script.length; ++iter)
				if(script[iter][0] == 23 && script[iter][1] == lbl) {
					pc = iter;
					next();
					return;
				}
		}
	}

	/**
	 * Public entry for starting or redirecting the script: it finds the label row like jumpTo and,
	 * through next(), sets running, so the following update() executes from the row after the
	 * label.
	 */
	public final void jumpToLabel(byte label)
	{
		for (int i = 0; i < script.length; i++) {
			if (script[i][0] != 23 || script[i][1] != label)
				continue;
			pc = i;
			next();
			return;
		}
	}
	
	public final boolean isRunning()
	{
		if ((running) || (checking))
			return true;
		return false;
    	}
	
	public final byte[][] getScript()
	{ 
		return script; 
	}
	
	/**
	 * Returns true while the script is still executing or still polling a multi-frame instruction,
	 * and false once it has halted.
	 */
	public final boolean update()
	{
		scriptLoop:
		while (running)
		{
			switch (script[pc][0])
			{
				// Move instruction: byte 1 selects the target kind, byte 2 is the step passed to
				// the bounds check, bytes 3-4 are the frame count and bytes 5-6 select a character for
				// kind 13.
				case 20:
			            {
			            	byte moveTarget  = script[pc][1];
				    	byte step        = script[pc][2];
				    	int frames       = ByteUtils.combine(script[pc][3], script[pc][4]);
				    	byte targetType  = script[pc][5];
				    	byte targetAttribute = script[pc][6];
				    	
					// Target kinds 6 to 11 are the same as 0 to 5 with moveMode 1; for example 10
					// gives moveMode 1 and kind 4, aiming at the hero.
					if ((moveTarget > 5) && (moveTarget <= 11))
					{
						actor.moveMode = 1;
						moveTarget -= 6;
					}
					else
					{
						actor.moveMode = 0;
					}
					
					// regs[0] is the frame countdown, and regs[1] and regs[2] are read back each
					// frame by the checking block below.
					regs[0] = frames;
					regs[1] = moveTarget;
					regs[2] = step;
					
					switch (regs[1])
					{
					case 0:
						actor.setFacing((byte) ByteUtils.randomRange(0, 3));
						break;
					case 1:
						regs[6] = GameScene.findNearestOpponent(actor);
						if (regs[6] != -1)
						{
							actor.setAngleTo(GameScene.characters[regs[6]].x - actor.x, GameScene.characters[regs[6]].y - actor.y);
						}
						else
						{
							// When no character exists the move is skipped. The continue restarts the
							// while loop, not the switch, so the next instruction runs in this
							// same update.
							next();
							continue;
						}
						break;
					case 2:
						actor.setAngleTo(((Enemy)actor).originX - actor.x, ((Enemy)actor).originY - actor.y);
						break;
					case 3:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					default:
						break;
					case 4:
						actor.setAngleTo(GameState.hero.x - actor.x, GameState.hero.y - actor.y);
						break;
					case 5:
						actor.setAngleTo(targetX - actor.x, targetY - actor.y);
						break;
					case 12:
						regs[6] = GameScene.findLivingBoss();
						if (regs[6] != -1)
						{
							actor.setAngleTo(GameScene.characters[regs[6]].x - actor.x, GameScene.characters[regs[6]].y - actor.y);
						}
						else
						{
							next();
							continue;
						}
						break;
					case 13:
						regs[6] = GameScene.findCharacter(targetType, targetAttribute);
						if (regs[6] != -1)
						{
							actor.setAngleTo(GameScene.characters[regs[6]].x - actor.x, GameScene.characters[regs[6]].y - actor.y);
						}
						else
						{
							next();
							continue;
						}
					}
					if (!waiting) {
						actor.faceDirection(1);
					}
					actor.updateFacing();
					// The loop stops because running is now false, but the checking block below
					// still runs in this same call, so the first movement frame is counted
					// immediately.
					beginCheck();
					break;
                   		}
                   		case 28:
			    	{
					// Wait instruction: it holds for the given number of update calls, counting
					// the one that starts it.
					regs[0] = ByteUtils.combine(script[pc][1], script[pc][2]);
					beginCheck();
					break;
			    	}
			    	case 27:
			    		actor.setFacing(script[pc][1]);
			    		next();
			    		break;
			    	case 21:
			    		actor.faceDirection(script[pc][1]);
			    		next();
			    		break;
			    	case 22:
			    		// Places the actor at a polar offset. Bytes 4-5 are the angle and bytes
			    		// 2-3 the distance; the products are shifted right by 10, so the trig
			    		// values are used as fixed point with 10 fraction bits.
			    		regs[6] = ByteUtils.combine(script[pc][4], script[pc][5]);
			    		if (regs[6] == -1) {
			    			regs[6] = ByteUtils.randomRange(0, 359);
			    		}
			    		regs[7] = ByteUtils.combine(script[pc][2], script[pc][3]);
			    		regs[8] = ByteUtils.cos(regs[6]) * regs[7] >> 10;
			    		regs[9] = ByteUtils.sin(regs[6]) * regs[7] >> 10;
			    		// Byte 1 picks the origin for the offset: hero, camera position plus (120,
			    		// 160), home, the actor itself, the target point, the nearest opponent, or
			    		// the character selected by bytes 6-7; with no such character the actor stays put.
			    		switch (script[pc][1])
			    		{
			    		case 0:
			    			actor.setPosition(GameState.hero.x + regs[8], GameState.hero.y + regs[9]);
			    			break;
			    		case 1:
			    			actor.setPosition(GameScene.cameraX + 120 + regs[8], GameScene.cameraY + 160 + regs[9]);
			    			break;
			    		case 2:
			    			actor.setPosition(((Enemy)actor).originX + regs[8], ((Enemy)actor).originY + regs[9]);
			    			break;
			    		case 3:
			    			actor.setPosition(actor.x + regs[8], actor.y + regs[9]);
			    			break;
			    		case 4:
			    			actor.setPosition(targetX + regs[8], targetY + regs[9]);
			    			break;
			    		case 5:
			    			regs[1] = GameScene.findNearestOpponent(actor);
			    			if (regs[1] != -1)
			    				actor.setPosition(GameScene.characters[regs[1]].x + regs[8], GameScene.characters[regs[1]].y + regs[9]);
			    			break;
			    		case 6:
			    			regs[1] = GameScene.findCharacter(script[pc][6], script[pc][7]);
			    			if (regs[1] != -1)
			    				actor.setPosition(GameScene.characters[regs[1]].x + regs[8], GameScene.characters[regs[1]].y + regs[9]);
			    		}
			    		next();
			    		break;
			    	case 31:
			    	{
			    		// Hands movement to the ActionRunner and polls it in the checking block
			    		// until it reports restarted.
			    		actionRunner.seekTo(ByteUtils.combine(script[pc][1], script[pc][2]));
			    		beginCheck();
			    		break;
			    	}
				case 44:
				{
					// The actor is removed from the scene and released, and the script halts.
					GameScene.getInstance().removeMonster(actor);
					actor.release();

					halt();
					break;
				}
			    	case 47:
					GameState.transformed = true;
					next();
					break;
			    	// Label rows and opcodes 42 and 51 only advance, which is why execution can
			    	// fall straight through a label.
			    	case 23:
			    	case 42:
				case 51:
			    		next();
			    		break;
			    	case 41:
			    	{
			    		targetX = ByteUtils.combine(script[pc][1], script[pc][2]);
			    		targetY = ByteUtils.combine(script[pc][3], script[pc][4]);
			    		next();
			    		break;
			    	}

				case 43:
				{
					halt();
					break;
				}
				
				case 45:
				{
					// The payload starts at row byte 5; when that byte is -1, the actor's type and
					// attribute are sent in its place.
					int notifyList[] = new int[script[pc].length - 5];

					for(int i = 0; i < notifyList.length; ++i) {
						notifyList[i] = script[pc][i + 5];
					}


					if (script[pc][5] == -1)
					{
 				    	        GameState.getInstance();
						GameState.notifyObject(script[pc][2], script[pc][3], script[pc][4], new int[] {
						    actor.type,
						    actor.attribute
						});
					}
					else
					{
						GameState.getInstance();
						GameState.notifyObject(
						    script[pc][2],
						    script[pc][3],
						    script[pc][4],
						    notifyList
						);
					}
					next();
					break;
				}
				
				case 46:
				{
					byte team = script[pc][1];
					if (actor.team != team)
					{
						actor.team = team;
					}
					next();
					break;
				}
							
	        		case 32:
	        		{
	        			halt();
	        			break;
	        		}
				case 33:
				{
					byte label = script[pc][1];

					actor.clearStatus();

					GameScene.getInstance().setState(6);
					ScriptRunner.getInstance().seekLabel(label);
					next();
					// stops interpreting for this update even though the script is still running
					break scriptLoop;
				}

				case 34:
			    		actor.setEnabled(script[pc][1] == 1);
			    		next();
			    		break;

				case 48:
			    		actor.active = script[pc][1] == 1;
			    		next();
			    		break;

				case 36:
				{
					// Bytes 1-2 index the progress arrays and byte 4 is the amount. Mode 0 sets A,
					// 1 adds to A and -1 subtracts from A; B and C are reduced by the amount in
					// every listed mode.
					switch (script[pc][3])
					{
					case 0:
						GameData.progressA[ByteUtils.combine(script[pc][1], script[pc][2])] = script[pc][4];
						GameData.progressB[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
						GameData.progressC[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
						break;
					case 1:
						GameData.progressA[ByteUtils.combine(script[pc][1], script[pc][2])] += script[pc][4];
						GameData.progressB[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
						GameData.progressC[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
						break;
					case -1:
					 	GameData.progressA[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
					 	GameData.progressB[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
					 	GameData.progressC[ByteUtils.combine(script[pc][1], script[pc][2])] -= script[pc][4];
					}
					next();
					break;
				}
				case 49:
					GameScene.getInstance().setPhase(script[pc][1]);
					next();
					break;
				// Conditional branch. expected is the result the test must produce (-1 for in
				// range, 1 for out of range, or a compare result). The target is label byte 7, or
				// the absolute row in bytes 8-9 when the row has 12 bytes. Bytes 8-9 also select
				// the character for test 13.
				case 24:
				{
					byte test         = script[pc][1];
					byte expected     = script[pc][2];
					int operand       = ByteUtils.combine(script[pc][3], script[pc][4]);
					int compareValue  = ByteUtils.combine(script[pc][5], script[pc][6]);
					byte label        = script[pc][7];
					int row           = -1;
					if (script[pc].length == 12) {
						row = ByteUtils.combine(script[pc][8], script[pc][9]);
					}
					byte targetType = script[pc][8];
					byte targetAttribute = script[pc][9];
					
					boolean passed = false;
					
					switch (test)
					{
					case 10:
						if (rangeCheckTo(GameState.hero, operand) == expected)
							passed = true;
						break;
					case 0:
						regs[1] = GameScene.findNearestOpponent(actor);
						if ((regs[1] >= 0) && (rangeCheckTo(GameScene.characters[regs[1]], operand) == expected))
							passed = true;
						break;
					case 1:
						if (rangeCheckOrigin(operand) == expected)
							passed = true;
						break;
					case 13:
						regs[1] = GameScene.findCharacter(targetType, targetAttribute);
						if ((regs[1] >= 0) && (rangeCheckTo(GameScene.characters[regs[1]], operand) == expected))
							passed = true;
						break;
					case 11:
						if (rangeCheck(targetX, targetY, operand) == expected)
							passed = true;
						break;
					case 12:
						regs[1] = GameScene.findLivingBoss();
						if ((regs[1] >= 0) && (rangeCheckTo(GameScene.characters[regs[1]], operand) == expected))
							passed = true;
						break;
					case 9:
						if (ByteUtils.compare(shortRegs[operand], compareValue) == expected)
							passed = true;
						break;
					case 8:
						// Tests 8, 6 and 3 ignore expected and pass only on a true condition.
						if (actor.facing == operand)
							passed = true;
						break;
					case 7:
					{
						int onScreen;

						// Yields -1 when the actor lies within operand + 120 of the point at the
						// camera position plus (120, 160) on both axes.
						onScreen = ((Math.abs(actor.x - GameScene.cameraX - 120) < operand + 120) && (Math.abs(actor.y - GameScene.cameraY - 160) < operand + 120) ? -1 : 1);

						if(onScreen == expected)
							passed = true;
						break;
					}
					case 6:
					{
						if(actor.collidesWithTerrain(actor.x, actor.y)) {
							passed = true;
						}
						break;
					}
					case 5:
						// Adding 360 before subtracting the actor's angle keeps the modulo operand
						// non-negative for angles below 360.
						if (ByteUtils.compare(Math.abs(((ByteUtils.atan2(GameState.hero.x - actor.x, GameState.hero.y - actor.y) + 360) - actor.angle) % 360), operand) == expected)
							passed = true;
						break;
					case 4:
						if (ByteUtils.compare(GameData.progressA[operand], compareValue) == expected)
							passed = true;
						break;
					case 3:
			        	if (GameCanvas.isKeyDown(operand))
			        		passed = true;
						break;
					case 2:
						// Health as a percentage of stat 3; for example 30 of 120 gives 25, which
						// is compared with operand.
						if (ByteUtils.compare(100 * actor.health / actor.getStat((byte)3), operand) == expected)
							passed = true;
						break;
						
					// Test -1 is an unconditional jump. The continue skips the passed check
					// because jumpTo has already set pc.
					case -1:
						jumpTo(label, row);
						continue;
					}
					
					if (passed)
					{
						jumpTo(label, row);
					}
					else
					{
						next();
					}
					break;
				}
				case 35:
			        {
					// Example: level 2 and expMultiplier 1 give 50; this doubles to 100 when flags[1] is
					// 3 and doubles again when itemLevels[1] is negative.
					GameState.addExperience((((Enemy)actor).level * 15 + 20) * ((Enemy)actor).expMultiplier * (GameState.flags[1] == 3 ? 2 : 1) * (PurchaseMenu.itemLevels[1] < 0 ? 2 : 1));
					LevelData.spawnSpriteEffects(((Enemy)actor).lootTableId, actor);
					next();
					
					break;
			        }
				case 37:
					// Damage is a percentage of stat 3; for example stat 200 and byte 25 give 50.
					actor.applyDamage(actor.getStat((byte)3) * script[pc][1] / 100);
					next();
					break;
				case 40:
				{
					// Byte 1 indexes shortRegs, which has five slots. Op 0 sets, 1 adds, -1
					// subtracts, and 2 derives a value from the nearest opponent.
					byte var            = script[pc][1];
					byte op             = script[pc][2];
					int param           = ByteUtils.combine(script[pc][3], script[pc][4]);

					switch(op) {
						case 2: {
							regs[1] = GameScene.findNearestOpponent(actor);
							if (regs[1] >= 0) {
								regs[4] = Math.abs(actor.x - GameScene.characters[regs[1]].x);
								regs[5] = Math.abs(actor.y - GameScene.characters[regs[1]].y);
								regs[2] = ByteUtils.atan2(regs[4], regs[5]);
								regs[3] = ByteUtils.sin(regs[2]);
								
								if (regs[3] > 0) {
									// The fallback to |dx| when the sine is not positive avoids
									// dividing by zero.
									shortRegs[var] = ((short)((regs[5] << 10) / regs[3]));
								} else
									shortRegs[var] = ((short)regs[4]);
							} else
								shortRegs[var] = 30000;
							break;
						}
						case 1 : {
							shortRegs[var] += param;
							break;
						}
						case -1 : {
							shortRegs[var] -= param;
							break;
						}
						case 0 : {
							shortRegs[var] = ((short) param);
							break;
						}
					}
											
					next();
					break;
				}
				case 39:
				{
					actor.collidesWithTerrain(actor.x, actor.y);
					next();
					break;
				}
				case 50:
				{
					byte var     = script[pc][1];
					byte op      = script[pc][2];
					
					switch(var) {
						case 0: {
							GameState.getInstance().inMenu = (op == 0 ? true : false);
							break;
						}
						case 1 : {
							GameState.hero.faceDirection(op);
							break;
						}
						case 2 : {
							GameState.getInstance();
							break;
						}
					}
		 	    			    	    
					next();
					break;
				}
				case 52:
				{
					// Values other than 0 and 1 leave waiting unchanged. While waiting is set,
					// movement setup skips faceDirection(1).
					if (script[pc][1] == 1) {
						waiting = true;
					} else if (script[pc][1] == 0) {
						waiting = false;
					}
					
					next();
					break;
				}
			}
		}
		if (checking)
		{
			switch (script[pc][0])
			{
			case 20:
			{
				// Each frame the countdown is cut to 0 once the actor is within range 10 of its
				// target. Kinds 1 and 4 also re-aim when the true bearing differs from the current
				// angle by 90 degrees or more.
				switch (regs[1])
				{
				case 1:
        				{
					if (regs[6] != -1)
					{
						if (rangeCheckTo(GameScene.characters[regs[6]], 10) == -1)
						{
							regs[0] = 0;
							actor.setAngleTo(GameScene.characters[regs[6]].x - actor.x, GameScene.characters[regs[6]].y - actor.y);
							actor.faceDirection(1);
							actor.updateFacing();
						}
						else
						{
							regs[3] = ByteUtils.atan2(GameScene.characters[regs[6]].x - actor.x, GameScene.characters[regs[6]].y - actor.y);
							regs[4] = Math.abs(regs[3] - actor.angle);
							// The difference is folded into 0 to 180; for example bearing 350 and
							// angle 10 give 340, which folds to 20, so there is no re-aim.
							if (regs[4] > 180) regs[4] = 360 - regs[4];
							if (regs[4] >= 90)
							{
								actor.angle = regs[3];
								actor.faceDirection(1);
								actor.updateFacing();
							}
						}
					}
					break;
				}
				case 2:
					if (rangeCheckOrigin(10) == -1)
					{
						regs[0] = 0;
					}
					break;
				case 3:
					break;
				case 4:
					if (rangeCheckTo(GameState.hero, 10) == -1)
					{
						regs[0] = 0;
						actor.setAngleTo(GameState.hero.x - actor.x, GameState.hero.y - actor.y);
	    					if (!waiting) {
							waiting = false;
							actor.faceDirection(1);
						}
						
						actor.updateFacing();
					}
					else
					{
						regs[3] = ByteUtils.atan2(GameState.hero.x - actor.x, GameState.hero.y - actor.y);
						regs[4] = Math.abs(regs[3] - actor.angle);
						if (regs[4] > 180) regs[4] = 360 - regs[4];
						if (regs[4] >= 90)
						{
							actor.angle = regs[3];
	    						if (!waiting) {
								waiting = false;
								actor.faceDirection(1);
							}
							actor.updateFacing();
						}
					}
					break;
				case 5:
					if (rangeCheck(targetX, targetY, 10) == -1)
					{
						regs[0] = 0;
					}
				}
				if (regs[0] > 0)
				{
					// On a bounds hit the actor turns and regs[1] becomes 0, so later frames of
					// this move no longer re-aim or end early on range.
					if (actor.moveBy(0, actor.facing, regs[2]))
					{
						regs[1] = 0;
						regs[4] = (270 + actor.angle + ByteUtils.randomRange(0, 1) * 180) % 360;
						actor.angle = regs[4];
						actor.faceDirection(1);
						actor.updateFacing();
					}
					regs[0] -= 1;
				}
				else
				{
					// The move is over: waiting is cleared, and running is set again for the
					// following update.
					waiting = false;
					
					next();
				}
				break;
			}
			case 28:
				regs[0] -= 1;
		    		if (regs[0] <= 0)
		    		{
					next();
		    		}
		    		break;
	    		case 31:
	        		actionRunner.run();
	        		// update() is called again here so the instructions after the seek run in this
	        		// same frame.
	        		if (actionRunner.restarted) {
	            			next();
	        			update();
	        		}
	        		break;
			}
		}
		
		return (running || checking) ? true : false;
	}
	private int rangeCheckTo(MapCharacter other, int range)
	{
		return rangeCheck(other.x, other.y, range);
	}
	/**
	 * Returns -1 when both axis distances are below range and their sum is below 1.5 × range,
	 * otherwise 1. For range 10, (6, 8) gives -1, while (8, 8) gives 1 because 16 is not below 15.
	 */
	private int rangeCheck(int x, int y, int range)
	{
		int dx = Math.abs(actor.x - x);
		int dy = Math.abs(actor.y - y);
		if ((dx + dy < range + (range >> 1)) && (dx < range) && (dy < range)) {
			return -1;
		}
		return 1;
	}
	/**
	 * Measures against the enemy's originX/originY, not the hero.
	 */
	private int rangeCheckOrigin(int range)
	{
		return rangeCheck(((Enemy)actor).originX, ((Enemy)actor).originY, range);
	}
	
	/**
	 * Advances one row and returns to execute mode; every single-step instruction ends here.
	 */
	private void next()
	{ 
		checking = false; 
		running = true; 
		pc += 1; 
	}
	
	/**
	 * Switches to polling mode, so the while loop exits and the checking block takes over.
	 */
	private void beginCheck() 
	{ 
		checking = true; 
		running = false; 
	}
	private void halt() 
	{ 
		checking = false; 
		running = false; 
	}
	
	public final void resume()
	{ 
		checking = false; 
		running = true; 
	}
	
	/**
	 * When set, the movement code leaves out the faceDirection(1) calls.
	 */
	private boolean waiting;
	private MapCharacter actor;
	private ActionRunner actionRunner;
	private byte[][] script;
	private int pc;
	private boolean running;
	private boolean checking;
	/**
	 * regs[0] holds the wait or move countdown and regs[1] the target kind or a character index.
	 * regs[2] is the move step, regs[3]-regs[5] are temporaries and regs[6]-regs[9] hold character
	 * indices and polar-offset values.
	 */
	private int[] regs;
	private short[] shortRegs;
	private int targetX;
	private int targetY;
	
	/**
	 * Releases the script and register arrays and the actionRunner; update() must not be called
	 * afterwards.
	 */
	public final void release()
	{
		script    = null;
		regs      = null;
		shortRegs = null;
		
		actionRunner.release();
		actionRunner = null;
	}
}
