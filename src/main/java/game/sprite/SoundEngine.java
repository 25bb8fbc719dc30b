/*
 * Loads audio resources into up to 24 MMAPI players and plays or stops them by slot index.
 * loadSound maps the file extension to a MIME type, checks it against the types Manager reports,
 * builds a realized Player from bytes fetched through ResourceCache and returns its slot as a byte
 * handle for playSound and stopSound. playSound acts only while enabled is set, walking the player
 * through prefetch and start, and isPlaying checks the slot it last played. getInstance lazily
 * creates one shared instance.
 */
package game.sprite;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundEngine implements PlayerListener
{

	/**
	 * loadSound closes and rejects any player that would land past this many slots.
	 */
	private static final int MAX_SOUNDS = 24;
	/**
	 * Starts false, so playSound does nothing until a caller sets it.
	 */
	public boolean enabled;

	private String[] contentTypes;
	private Player[] players;
	private boolean[] supported = { false, false, false, false };

	private byte lastIndex;
	private int currentIndex;
	private static SoundEngine instance;


	/**
	 * The state index is -1 until playSound plays a loaded sound.
	 */
	public SoundEngine() {
		this.lastIndex = -1;
		this.currentIndex = -1;
		this.players = new Player[MAX_SOUNDS];
		// Must run before initSupportedTypes, which reads contentTypes through isSupportedType; a
		// null protocol asks for every supported type.
		this.contentTypes = Manager.getSupportedContentTypes(null);

		initSupportedTypes();
	}


	public static final SoundEngine getInstance() {
		if (instance == null) {
			instance = new SoundEngine();
		}

		return instance;
	}
	
	
	/**
	 * True only while the last sound passed to playSound is in the STARTED state; false while no
	 * sound has played (index -1, e.g. when the host supports no sound type).
	 */
	public final boolean isPlaying() 
	{
		// Testing currentIndex first keeps a -1 index from reaching the array.
		if (this.currentIndex < 0 || this.players[this.currentIndex].getState() != Player.STARTED) {
			return false;
		}
		else {
			return true;
		}
	}


	// For a given filename, return index if successful, -1 otherwise.
	public final byte loadSound(String fileName){
		byte index = (byte) -1;
		String type;
		Player player;
		
		if(fileName != null) {
			// The && chain runs in order, so a player is built only for a recognised, supported
			// type.
			if ((type = typeFromFileName(fileName))!= null && this.isSupportedType(type)  && (player = createPlayer(fileName, type)) != null) {
				this.lastIndex++;
				// lastIndex grows before the bound check; once full, the new player is closed and
				// the call returns -1.
				if (this.lastIndex < MAX_SOUNDS)  {
					this.players[this.lastIndex] = player;
					this.players[this.lastIndex].setLoopCount(1);
					index = this.lastIndex;
				} else {
					player.close();
				}
			}
		}

		if (index == (byte) -1) {
			System.out.println("loadSound - An error has ocurred.");
		}
		
		// -1 if the file could not be loaded, is not supported or no slot is left
		return index;
	}


	private final boolean isSupportedType(String contentType)
	{
		int len = this.contentTypes.length;

		for (int i=0; i<len; i++)
		{
			if (contentType.equals(contentTypes[i])) {
				return true;
			}
		}

		return false;
	}


	private final void initSupportedTypes()
	{
		String contentType;

		for (int i=0; i<4; i++) {
			switch (i) {
				case 0:
					contentType = "audio/midi";
				break;
				
				case 1:
					contentType = "audio/wav";
				break;
				
				case 2:
					contentType = "audio/mp3";
				break;
				
				default:
					contentType = "audio/amr";
				break;
			}

			this.supported[i] = isSupportedType(contentType);
		}
	}

	
	private static String typeFromFileName(String fileName)
	{
		// Takes the text from the last dot, lowercased, so "Hit.WAV" gives ".wav"; a name with no
		// dot makes substring throw.
		String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
		
		if (extension.equals(".mid")) {
			return "audio/midi";
		} else if (extension.equals(".wav")) {
			return "audio/wav";
		} else if (extension.equals(".amr")) {
			return "audio/amr";
		} else if (extension.equals(".mp3")) {
			return "audio/mp3";
		} else if (extension.equals(".mp4")) {
			return "audio/mp4";
		} else {
			return null;
		}
	}
	

	public final void playSound(int index)
	{
		if (this.enabled && index >= 0 && index <= MAX_SOUNDS)
		{
			this.currentIndex = index;
			advancePlayer(players[index]);
		}
	}


	private final void advancePlayer(Player player)
	{
		if (player != null)
		{
			try {
				// Moves the player through its states: a loaded sound is already realized, so
				// REALIZED prefetches and recurses into PREFETCHED, which starts it. A started or
				// closed player falls to default, so replaying a playing sound does not restart
				// it.
				switch (player.getState()) {
					case Player.UNREALIZED:
						player.realize();
						player.prefetch();
						advancePlayer(player);
					break;

					case Player.REALIZED:
						player.prefetch();
						advancePlayer(player);
					break;

					case Player.PREFETCHED:
						player.start();
					break;

					default:
					break;
				}
			} catch (Exception e) {
				// A failed start clears the current index, so isPlaying is false until a sound
				// plays again.
				this.currentIndex = -1;
				System.out.println("Problem in playSound . (playSound - SOUNDENGINE)");
			}
		}
	}


	public final void stopSound(int index)
	{
		if (index >= 0 && index <= MAX_SOUNDS) {
			stopPlayer(players[index]);
		}
	}


	private static void stopPlayer(Player player)
	{
		// Only a started player is stopped; stop returns it to PREFETCHED, so a later playSound
		// starts it directly.
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch(Exception e) {
				System.out.println("Problem in stopSound . (playSound - SOUNDENGINE)");
			}
		}
	}

	
	private static Player createPlayer(String fileName, String contentType)
	{		
		Player player = null;
		
		try {
			// Any failure here, including realize, closes the partly built player and yields null,
			// which loadSound counts as a failed load.
			ByteArrayInputStream bais = new ByteArrayInputStream(ResourceCache.getInstance().getData(fileName));
			player = Manager.createPlayer(bais, contentType);			
			player.realize();
		} catch (Exception e) {
			if (player != null) {
				player.close();
				player = null;
			}
		}

		return player;
	}


	public final void playerUpdate(Player player, String event, Object eventObj)
	{
		// Compares by reference with the END_OF_MEDIA constant, then stops the player that
		// finished.
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
			} catch (Exception e) {
				System.out.println("Problem in playerUpdate . (palyerUpdate - SOUNDENGINE)");
			}
		}
	}
}
