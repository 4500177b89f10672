package com.talsalia.leprechaun;

import com.talsalia.engine.Animation;
import com.talsalia.engine.Screen;

/*
 * The death animation lets the dead player's image
 * rise and then fall away until the animation is over.
 */
public class PlayerDeathAnimation extends Animation
{
    PlayerDeathAnimation(int x, int y)
    {
        super(Screen.getImage("elf_dead.png"), x, y, 300, true);
    }

    /**
     * The image starts rising at 2.25 px per update. Gravity of 0.05 turns it to falling after 45
     * updates.
     */
    private double mDY = -2.25;

    @Override
    public boolean update()
    {
        mDY = Math.min(mDY + 0.05, 2.5);
        mY += mDY;
        return super.update();
    }
}
