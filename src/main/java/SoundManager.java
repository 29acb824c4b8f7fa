/*
 * Plays three media players for game events: a MIDI theme, a MIDI pickup sound and a WAV
 * explosion, all skipped when Game.soundPresent is false. loadSounds creates the players once.
 * playSound maps an id to a player, recreates a closed one, prefetches and starts it, then sets
 * the shared cooldownUntil timestamp so that no sound starts until it passes. releaseAll stops and
 * deallocates the players, and unloadSounds also clears soundsLoaded so that the next loadSounds
 * closes and recreates them.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
    public static Player themePlayer;
    public static Player pickupPlayer;
    public static Player explosionPlayer;
    /**
     * Is -1 when no sound blocks; otherwise it holds the System.currentTimeMillis() value up to
     * which playSound starts nothing.
     */
    public static long cooldownUntil;
    /**
     * Is set only after all three players were created, and is cleared by unloadSounds.
     */
    public static boolean soundsLoaded;

    static
    {
      SoundManager.cooldownUntil = -1;
      SoundManager.soundsLoaded = false;
    }
    
    public static final void loadSounds()
    {
      if(!Game.soundPresent)
        return; 
      // A second load would replace the players that are in use.
      if(SoundManager.soundsLoaded)
        return;
      try
      {
        // If any creation throws, soundsLoaded stays false and a later call tries again. Players
        // created before the failure stay assigned until that call closes them, as it closes those
        // of an earlier load.
        if(null != SoundManager.themePlayer)
          SoundManager.themePlayer.close();
        if(null != SoundManager.pickupPlayer)
          SoundManager.pickupPlayer.close();
        if(null != SoundManager.explosionPlayer)
          SoundManager.explosionPlayer.close();
        // The resources are looked up through String's class with absolute paths, so they resolve
        // from the root of the application's resources.
        SoundManager.themePlayer = Manager.createPlayer("".getClass().getResourceAsStream("/theme.mid"), "audio/midi");
        SoundManager.pickupPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/pickup.mid"), "audio/midi");
        SoundManager.explosionPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/explosion.wav"), "audio/x-wav");
        // The cooldown is cleared so that the first sound after a load is not held back by an
        // earlier one.
        SoundManager.cooldownUntil = -1L;
        SoundManager.soundsLoaded = true;
      }catch(Throwable e)
      {
      }
    }
    
    public static final void playSound(final int soundId)
    {
      if(!Game.soundPresent)
        return;
      // cooldown expired: another sound may start
      if(System.currentTimeMillis() > SoundManager.cooldownUntil)
        SoundManager.cooldownUntil = -1L;
      // A MediaException or IOException from create, prefetch or start is ignored; cooldownUntil
      // is then left as it was, so the next call may try again.
      try
      {
        // Ids 2 to 7 and 10 all play the pickup player, 0 plays the theme and 1 the explosion; any
        // other id plays nothing. Example: the theme starts at t=1000, so cooldownUntil is 23000;
        // a pickup at t=5000 is skipped, and one at t=23001 plays.
        switch(soundId)
        {
          case 6:
          case 7:
          case 10:
            if(null != SoundManager.pickupPlayer && Game.gameState == 4 && Game.soundMode == 2 && SoundManager.cooldownUntil == -1)
            {
              // The host closes a player at the end of its media, so a closed player is created
              // again. Prefetching acquires the resources before start is called.
              if(SoundManager.pickupPlayer.getState() == Player.CLOSED)
                SoundManager.pickupPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/pickup.mid"), "audio/midi");
              if(SoundManager.pickupPlayer.getState() == Player.REALIZED)
                SoundManager.pickupPlayer.prefetch();
              SoundManager.pickupPlayer.start();
              // The 1000 ms cooldown blocks the theme and the explosion too, not only this sound.
              SoundManager.cooldownUntil = System.currentTimeMillis() + 1000L;
            }
            return;
          case 0:
            // Unlike the other sounds, the theme also plays in game state 2 when Game.soundOn is
            // set.
            if(null != SoundManager.themePlayer && (Game.gameState == 4 && Game.soundMode == 1 || Game.gameState == 2 && Game.soundOn) && SoundManager.cooldownUntil == -1)
            {
              if(SoundManager.themePlayer.getState() == Player.CLOSED)
                SoundManager.themePlayer = Manager.createPlayer("".getClass().getResourceAsStream("/theme.mid"), "audio/midi");
              if(SoundManager.themePlayer.getState() == Player.REALIZED)
                SoundManager.themePlayer.prefetch();
              SoundManager.themePlayer.start();
              // For 22000 ms after the theme starts, every other sound request is dropped.
              SoundManager.cooldownUntil = System.currentTimeMillis() + 22000L;
            }
            return;
          case 2:
          case 3:
          case 4:
          case 5:
            if(null != SoundManager.pickupPlayer && Game.gameState == 4 && Game.soundMode == 2 && SoundManager.cooldownUntil == -1)
            {
              if(SoundManager.pickupPlayer.getState() == Player.CLOSED)
                SoundManager.pickupPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/pickup.mid"), "audio/midi");
              if(SoundManager.pickupPlayer.getState() == Player.REALIZED)
                SoundManager.pickupPlayer.prefetch();
              SoundManager.pickupPlayer.start();
              SoundManager.cooldownUntil = System.currentTimeMillis() + 1000L;
            }
            return;
          case 1:
            if(null != SoundManager.explosionPlayer && Game.gameState == 4 && Game.soundMode == 2 && SoundManager.cooldownUntil == -1)
            {
              if(SoundManager.explosionPlayer.getState() == Player.CLOSED)
                SoundManager.explosionPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/explosion.wav"), "audio/x-wav");
              if(SoundManager.explosionPlayer.getState() == Player.REALIZED)
                SoundManager.explosionPlayer.prefetch();
              SoundManager.explosionPlayer.start();
              SoundManager.cooldownUntil = System.currentTimeMillis() + 1000L;
            }
            break;
        }
      }catch(MediaException e)
      {
      }catch(IOException e)
      {
      }
    }
    
    public static final void releaseAll()
    {
      // The cooldown is cleared before the soundPresent check, so it is reset even on a device
      // without sound.
      SoundManager.cooldownUntil = -1L;
      if(!Game.soundPresent)
        return;
      try
      {
        // A closed player is skipped, and a started player is stopped before deallocate.
        if(null != SoundManager.explosionPlayer && SoundManager.explosionPlayer.getState() != Player.CLOSED)
        {
          if(SoundManager.explosionPlayer.getState() == Player.STARTED)
            SoundManager.explosionPlayer.stop();
          SoundManager.explosionPlayer.deallocate();
        }
            
        if(null != SoundManager.pickupPlayer && SoundManager.pickupPlayer.getState() != Player.CLOSED)
        {
          if(SoundManager.pickupPlayer.getState() == Player.STARTED)
            SoundManager.pickupPlayer.stop();
          SoundManager.pickupPlayer.deallocate();
        }
        
        if(null != SoundManager.themePlayer && SoundManager.themePlayer.getState() != Player.CLOSED)
        {
          if(SoundManager.themePlayer.getState() == Player.STARTED)
            SoundManager.themePlayer.stop();
          SoundManager.themePlayer.deallocate();
        }
      }catch(MediaException e)
      {
      }
    }
	
	  /**
	   * Players are only deallocated here, not closed; clearing soundsLoaded makes the next
	   * loadSounds close and replace them.
	   */
	  public static final void unloadSounds()
    {
      if(!Game.soundPresent)
        return;
      SoundManager.releaseSounds();
      SoundManager.soundsLoaded = false;
    }
	
	  /**
	   * soundsLoaded is left set, so loadSounds will not rebuild the players; a deallocated player
	   * returns to REALIZED and playSound prefetches it again before starting.
	   */
	  public static final void releaseSounds()
    {
      if(!Game.soundPresent)
        return;
      SoundManager.releaseAll();
		}
}
