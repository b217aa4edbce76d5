package com.sd.utils.sounds;

import com.sd.utils.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer  {


	/**
	 * Order matters: the constructor uses the first extension whose resource exists.
	 */
	private static final String[][] formatTable = new String[][]{
		{".mid", "audio/midi"},
		{".mmid", "audio/midi"}, // The MMID format is a scrunched MIDI file
		{".jts", "audio/x-tone-seq"}, // standard java tone seq
		{".wav", "audio/x-wav"}, // wav sound
		{".smid", "audio/sp-midi"},
	};

	private byte[] data;

	private String mimeType = formatTable[0][1];


	private Player player;

	private InputStream stream;

	public SoundPlayer(String name) throws Exception {
		
		// use the first extension for which a resource can be loaded
		for (int i = 0; i < formatTable.length; i++)
		{
			try
			{
				// A missing resource throws, which moves the loop on to the next extension.
				data = ResourceLoader.loadResource(name + formatTable[i][0]);
				mimeType = formatTable[i][1];
			}
			catch (Exception e)
			{
				continue;
			}
			break;
		}
		prepare();

	}

	private void prepare() throws IOException, MediaException {
		if (stream == null)
		{
			stream =  new ByteArrayInputStream(data);
		}
		stream.reset();
		player = Manager.createPlayer(stream, mimeType);
		// Realizing here moves the loading work out of play.
		player.realize();
	}



	/**
	 * Starts playback; loops indefinitely when looped is true.
	 */
	public final void play(boolean looped) throws Exception {
		if (player == null) return;
		// MMAPI refuses setLoopCount on a started Player. SoundClip's state check avoids this by
		// never playing twice in a row.
		if (looped)
			player.setLoopCount(-1);
		else
			player.setLoopCount(1);
		player.start();
	}


	public final void stop() throws Exception {
		if (player == null) return;
		player.stop();
	}

	public final void close() {
		if (player == null) return;
		player.close();
	}
}
