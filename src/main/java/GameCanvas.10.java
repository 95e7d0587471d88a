import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static final GameCanvas instance = new GameCanvas();

	public static boolean active = true;
	public static boolean paused = false;
	public static boolean paused2 = false;

	public static byte difficulty = 1;
	public static byte gameMode = 2;
	public static int animFrame2 = 0;

	public static byte[][] animFrames = null;

	public static byte currentLevel = 12;
	public static int timeLimit = 1000;

	public static int score = 0;
	public static byte level = 1;

	public static int bonusPoints = 0;
	public static int coinCount = 100;

	public static byte bonusCountA = 0;
	public static byte bonusCountB = 0;
	public static byte bonusCountC = 0;
	public static byte bonusCountD = 0;

	public static short[] mapData;
	public static byte[] costTable;
	public static byte[] entryIndex;
	public static byte[] flags = new byte[8];
	public static byte[] itemData2 = new byte[21];
	public static Image[] icons = new Image[9];
	public static byte[] animData;
	public static byte[] frameData2;
	public static short[] animStart;
	public static short[] animFrameData;
	public static short[] frameFlags;
	private static byte[] colorData;
	private static byte[] frameOffsetY;
	private static byte[] charWidths;
	private static byte lineSpacing;
	private static byte defaultWidth;
	private static byte charSpacing;
	private static short[] offsets;
	private static byte[] archive;

	public static long lastInputTime = 0;
	public static int lives = 0;

	public static int bonus = 0;
	public static int combo = 0;

	public static boolean introPlaying = true;

	public static int encounterRate = 0;
	public static byte[] emptyBuf = new byte[0];

	public static int blinkTimer = 0;
	public static int counterB = 0;
	public static int counterC = 0;

	public static int frameCount = 1;
	public static int bonusCount = 0;

	public static boolean sfxEnabled = true;
	public static boolean vibraEnabled = true;

	private static Sound bgmPlayer = null;
	private static Sound[] sounds = null;
	
	private static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( os );
			dos.writeBoolean(sfxEnabled);
			dos.writeBoolean(vibraEnabled);
			dos.writeByte(difficulty);
			dos.writeByte(gameMode);

			dos.writeBoolean(introPlaying);

			writeRecord(os, "S");
		}
		catch( IOException e ) { }
	}
	
	private static void loadSettings()
	{
		if( recordStoreExists("S") )
		{
			try
			{
				RecordStore rs = null;
				rs = RecordStore.openRecordStore("S", false);

				DataInputStream is = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
				// Order must match saveSettings. setSfxEnabled also stops any sound that is
				// playing.
				setSfxEnabled(is.readBoolean());
				setVibraEnabled(is.readBoolean());
				difficulty = is.readByte();
				gameMode = is.readByte();

				introPlaying = is.readBoolean();
				rs.closeRecordStore();
			}
			catch( Exception e ) { }
		}
	}
	
	/**
	 * loadGame reads these fields back in exactly this order with the same widths, so any change
	 * here must be mirrored there.
	 */
	private static void saveGame()
	{
		try
		{
			int i;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( os );
			dos.writeByte(difficulty);

			dos.writeByte( emptyBuf.length );
			dos.write( emptyBuf );

			// Ints are written as shorts and read back sign-extended, so only values from -32768
			// to 32767 return unchanged.
			dos.writeShort(timeLimit);

			dos.writeShort(score);

			dos.writeShort(bonusPoints);

			dos.writeByte(level);

			dos.writeShort(coinCount);

			dos.writeByte(bonusCountA);

			dos.writeByte(bonusCountB);

			dos.writeByte(bonusCountC);

			dos.writeByte(bonusCountD);

			dos.writeShort(encounterRate);
			// A length written as one byte is read back signed, so such arrays round-trip only up
			// to 127 entries.
			dos.writeByte( itemData2.length );
			dos.write( itemData2 );

			dos.writeByte( flags.length );
			dos.write( flags );

			// the current level is packed into the top bits of mapData[1]
			mapData[ 1 ] &= 0x03ff;
			// Bits 10 to 15 of mapData[1] hold currentLevel and bits 0 to 9 keep their value; 12
			// becomes 12 << 10 = 0x3000. The live array is changed too, not just the saved copy.
			mapData[ 1 ] |= (short) ( currentLevel << 10 );
			dos.writeShort( mapData.length );
			for( i = 0; i < mapData.length; ++i )
				dos.writeShort( mapData[i] );


			dos.writeShort( costTable.length );
			dos.write( costTable );

			dos.writeShort( entryIndex.length );
			dos.write( entryIndex );

			writeRecord(os, "G");
		}
		catch( IOException e ) { }
	}
	
	private static void loadGame(boolean isResume)
	{
		if( recordStoreExists("G") )
		{

			if( !isResume )
			{
				// These run before the record is read, so any field below that they set is
				// replaced by the saved value.
				loadGameData();
				loadScripts();
			}

			try
			{
				RecordStore rs = null;
				rs = RecordStore.openRecordStore("G", false);

				DataInputStream is = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
				difficulty = is.readByte();
				// A resume takes only difficulty from the record and leaves every other field as
				// it is.
				if(isResume)
				{
					rs.closeRecordStore();
					return;
				}
				// A short or corrupt record stops at the failing read, and the fields read before
				// it keep their new values.
				emptyBuf = readBytes( is, is.readByte() );
				timeLimit = is.readShort();
				score = is.readShort();
				bonusPoints = is.readShort();
				level = is.readByte();
				coinCount = is.readShort();
				bonusCountA = is.readByte();
				bonusCountB = is.readByte();
				bonusCountC = is.readByte();
				bonusCountD = is.readByte();
				encounterRate = is.readShort();
				itemData2 = readBytes( is, is.readByte() );
				flags = readBytes( is, is.readByte() );
				mapData = readShorts( is, is.readShort() );
				costTable = readBytes( is, is.readShort() );
				entryIndex = readBytes( is, is.readShort() );
				rs.closeRecordStore();
				// These are not saved, so every full load starts them at zero.
				lives = 0;
				bonus = 0;
				combo = 0;
			}
			catch( Exception e ) { }
		}
	}

	private static boolean recordStoreExists( String name )
	{
		try
		{
			RecordStore rs;
			// Passing false means a missing store throws instead of being created, and any
			// exception counts as absent.
			rs = RecordStore.openRecordStore(name, false);
			rs.closeRecordStore();
			return true;
		}
		catch( Exception e ) { }

		return false;
	}

	private static void loadResources() {
		try {
			DataInputStream is = openResource("r");
			int i;

			sounds = new Sound[ is.readByte() ];
			for( i = 0; i < sounds.length; ++i )
				sounds[ i ] = new Sound( readBytes( is, is.readByte() ), 1 );

			{
				offsets = readShorts( is, is.readUnsignedShort() );
				archive = readBytes( is, is.readUnsignedShort() );

				// One count sizes all three per-character font tables.
				i = is.readUnsignedByte();
				colorData = readBytes( is, i );
				frameOffsetY = readBytes( is, i );
				charWidths = readBytes( is, i );
				lineSpacing = is.readByte();
				defaultWidth = is.readByte();
				charSpacing = is.readByte();
			}



			icons[ 0 ] = loadImage(0);

			{
				int row;
				short numAnimations;
				animData = new byte[ numAnimations = is.readShort() ];
				frameData2 = new byte[ numAnimations << 2 ];
				frameFlags = new short[ numAnimations ];
				int maxRow = 0;
				for( i = 0; i < numAnimations; ++i )
				{
					animData[ i ] = is.readByte();
					maxRow = Math.max(maxRow,animData[i]);
					frameData2[ (i << 2) + 0 ] = is.readByte();
					frameData2[ (i << 2) + 1 ] = is.readByte();
					frameData2[ (i << 2) + 2 ] = is.readByte();
					frameData2[ (i << 2) + 3 ] = is.readByte();
					frameFlags[ i ] = is.readShort();
				}

				animStart = new short[  row = is.readShort() ];
				for( i = 0; i < row; ++i ) animStart[ i ]= is.readShort();

				// Four shorts are reserved per frame but only three are read, so slot 3 stays 0.
				animFrameData = new short[ (row = is.readShort()) << 2 ];
				for( i = 0; i < row; ++i )
				{
					animFrameData[ (i << 2) + 0 ] = is.readShort();
					animFrameData[ (i << 2) + 1 ] = is.readByte();
					animFrameData[ (i << 2) + 2 ] = is.readByte();
				}
			}
			
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized boolean isSfxEnabled() 
	{
		return sfxEnabled;
	}
	
	private static synchronized void setSfxEnabled(boolean sfx) 
	{
		sfxEnabled = sfx;
		stopSound();
	}
	
	private static void playSound( byte snd )
	{
		if ((sounds[ snd ] != null) && (sfxEnabled)) 
		{
			stopSound();
			sounds[snd].play(1);
			// The last sound played is kept so stopSound can cut it off before the next one
			// starts.
			bgmPlayer = sounds[ snd ];
		}
		
		// Sound 3 never vibrates. Other sounds vibrate even when sfx is off.
		if (vibraEnabled && snd != 3)
			vibrate();
	}

	private static synchronized boolean isVibraEnabled() 
	{
		return vibraEnabled;
	}
	
	private static synchronized void setVibraEnabled(boolean vibra) 
	{
		vibraEnabled = vibra;
	}
	
	private static synchronized void vibrate() 
	{
		if(!vibraEnabled) return;
		try 
		{
			DeviceControl.startVibra(1, 300L);
		} 
		catch (Exception e) 
		{
			// A device that rejects vibration has it turned off until the settings are loaded
			// again.
			vibraEnabled = false;
		}
	}
	
	
	private static final synchronized void stopSound() 
	{
		if ( bgmPlayer != null ) 
		{
			bgmPlayer.stop();
			bgmPlayer = null;
		}
		
	}
	
}
