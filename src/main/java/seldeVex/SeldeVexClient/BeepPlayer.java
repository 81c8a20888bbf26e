/*
 * Plays a bundled tone on the music stream for page script; preparePlayer must run before playBeep
 * or releasePlayer, and again after a release, because both of those use player.
 */
package seldeVex.SeldeVexClient;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class BeepPlayer {

	private MediaPlayer player = null;
	private Context context = null;

	public BeepPlayer(Context context) {
		this.context = context;
	}

	public void preparePlayer()
	{
		player = MediaPlayer.create(context, R.raw.hz400);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	

	public void releasePlayer()
	{
		player.release();
		player = null;
	}

	
	public void playBeep()
	{
		player.start();
	}

}
