package dungeon;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;
import app.SpriteManager;

// Enemy that jumps aside when hit and leaves an object behind when it dies.
public class Guardian extends Actor
{

    // Indices into idleSequences.
    private static final int STATE_SPAWN = 0;
    private static final int STATE_MOVE = 1;
    private static final int STATE_SCATTER = 2;


    // Frame sequences played on the sprite parts.
    private static final short[][] idleSequences = new short[][]
    {
        {0, 0, 0, 0, 0, 0},
        {1, 1, 1, 1, 1, 1},
        {2, 2, 2, 2}
    };

    // State transition table.
    private static final short[][] actionTable = new short[][]
    {
        {3},
        {3},
        new short[0],
        {7, 3, 6, 6},
        {6},
        {6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7},
        {6}
    };

    // Set once the guardian has jumped aside.
    public boolean scattered = false;
    // Starting x position.
    private int homeX;

    public ReaderPage parent;

    public Guardian(Sprite[] parts, int x, int y, SpriteManager attached, int frameSet)
    {
        super(parts, x, y, attached, frameSet);
        startFrame = 100;
        frameCount = 100;
        stateTable = actionTable;
        manager.addAction(new SpriteAction(this, 18, 0));
        homeX = this.x;
        initState();
    }

    // Returns to the idle sequence and picks the next state.
    protected void initState()
    {
        playFrames(parts[partIndex], idleSequences[STATE_SPAWN], 0);
        timer = 0;
        walking = false;
        // After death (phase 3) the state no longer advances.
        if(phase != 3)
        {
            chooseNextState();
        }
    }

    // Jumps one to three tiles away from the starting position, once.
    public void scatter()
    {
        if(scattered)
        return;
        scattered = true;
        int step = ((MapScreen)manager).tileWidth;
        // For example, with a tileWidth of 16 the jump is 16..47 px.
        int distance = (Math.abs(MainCanvas.random.nextInt()) % (2 * step)) + step;
        // Always jumps back toward homeX.
        int targetX = x > homeX ? x - distance : x + distance;
        manager.addAction(new SpriteAction(this, 22, new int[] {targetX}, 0));
        playFrames(parts[partIndex], idleSequences[STATE_SCATTER], 2);
    }

    // Applies damage unless already dead.
    public boolean accepts(int attackTime)
    {
        // frameCount serves as health here, starting at 100; once it reaches zero, hits are
        // refused.
        if(frameCount <= 0)
        return false;
        // Once paused after death, hits are still accepted but deal no damage.
        if(!paused)
        {
            scatter();
            adjustHealth(-attackTime);
        }
        return true;
    }

    public boolean canInteract(Object trigger)
    {
        if(trigger instanceof dungeon.Sprite)
        return accepts(((dungeon.Sprite)trigger).damage);
        return true;
    }

    // Advances the state machine.
    public final void chooseNextState()
    {
        flags = 0;
        switch(state)
        {
            // Reached from 6 with a chance of 1 in 11, or after the scatter sequence ends.
            case 7:
            manager.handleEvent((short)13, this);
            playFrames(parts[partIndex], idleSequences[STATE_MOVE], 1);
            state = 4;
            break;

            default:
            if(stateTable[state].length > 1)
            state = stateTable[state][Math.abs(MainCanvas.random.nextInt() % stateTable[state].length)];
            else
            state = stateTable[state][0];
            break;
        }
    }

    // Handles the end of an animation sequence.
    public final void onEvent(int attackTime)
    {
        switch(attackTime)
        {
            case 2:
            // Event 2 ends the scatter sequence.
            state = 7;
            initState();
            break;

            default:
            initState();
            break;
        }
    }

    // On death, spawns the companion object and sends it across the level.
    public void updateActions()
    {
        if(frameCount <= 0 && phase != 3)
        {
            // Setting phase 3 first makes this block run only once.
            phase = 3;
            paused = true;
            idle = true;
            // Flushes pending actions before the death actions are queued.
            flushActions();
            manager.addAction(new SpriteAction(this, 23, new int[] {x, y}, 0));
            ReaderPage attached = ((MapScreen)manager).createBoss(this, -280, manager.offsetY);
            // The target is the level width in pixels, which is the column count times tileWidth.
            manager.addAction(new SpriteAction(attached, 24, new int[] {((MapScreen)manager).tileTypes[0].length * ((MapScreen)manager).tileWidth}, 100));
            manager.addSprite(attached);
        }

        super.updateActions();
    }
}
