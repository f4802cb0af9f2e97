/*
 * Reads and writes a playlist text file in which each entry line holds four semicolon-separated
 * fields: a file path, then integer transposition, tempo and volume values. readPlaylist replaces
 * the entry list and hands each line to addEntry, which skips comment and blank lines and wraps
 * any parse failure in an InvalidFormatException. readPlaylist then prefixes that error with the
 * row number. writePlaylist overwrites the file with the current entries in the same column order,
 * so a written file can be read back.
 */
package com.torralia.midi;

import com.sun.media.sound.InvalidFormatException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class PlaylistFile
{
	// column positions within a playlist line
	private static final int FILE_PATH       = 0;
	private static final int KEY_CHANGE      = 1;
	private static final int TEMPO_CHANGE    = 2;
	private static final int VOLUME_CHANGE   = 3;
	
    public static final String FILENAME_EXTENSION = "mpl";
    private static final String DELIMITER = ";";
    
    private File _file;
    private ArrayList<PlaylistEntry> _entries;
    
    public PlaylistFile(File file)
    {
        _file = file;
        _entries = new ArrayList<PlaylistEntry>();
    }
    
    public File getFile()
    {
        return _file;
    }

    public void setPlaylistEntries(ArrayList<PlaylistEntry> entries)
    {
        this._entries = entries;
    }

    public ArrayList<PlaylistEntry> getPlaylistEntries()
    {
        return _entries;
    }
    
    public void readPlaylist() throws IOException, InvalidFormatException
    {
        // The list is replaced before parsing, so a failed read leaves only the entries from lines
        // before the bad one.
        _entries = new ArrayList<PlaylistEntry>();

        BufferedReader reader = null;
        String line = "";
        int lineNr = 0;
        try
        {
            reader = new BufferedReader(new FileReader(_file));
            while ((line = reader.readLine()) != null)
            {
                // Counted before the blank and comment check, so the row number in an error
                // matches the physical line in the file.
                lineNr++;
                addEntry(line);
            }
        }
        catch (InvalidFormatException ex)
        {
            // Only format errors are rewrapped; IOExceptions from opening or reading pass through
            // unchanged.
            throw new InvalidFormatException("Row " + lineNr + ": " +  ex.getMessage());
        }
        finally
        {
            if (reader != null)
                reader.close();
        } 
    }

    private void addEntry(String line) throws InvalidFormatException
    {
        if (line.startsWith("#") || line.trim().length() == 0)        
            return; // comment line or empty line
        
        String[] fileinfo = line.split(DELIMITER);
        // String.split drops trailing empty fields, so "song.mid;1;2;" yields three fields and is
        // rejected here.
        if (fileinfo.length != 4)
            throw new InvalidFormatException("Invalid number of parameters");  

        try
        {
            PlaylistEntry entry = new PlaylistEntry(fileinfo[FILE_PATH]);
            int value = Integer.parseInt(fileinfo[KEY_CHANGE]);
            entry.setPlaybackTransposition(value);
            value = Integer.parseInt(fileinfo[TEMPO_CHANGE]);
            entry.setPlaybackTempo(value);
            value = Integer.parseInt(fileinfo[VOLUME_CHANGE]);
            entry.setPlaybackVolume(value);
            // The entry is added only after all three numbers parse, so a bad line never leaves a
            // half-filled entry.
            _entries.add(entry);
        }
        catch (Exception ex)
        {
            // Catches NumberFormatException and anything thrown by the PlaylistEntry constructor.
            // For example, "x" in the tempo column is reported as an invalid data format.
            throw new InvalidFormatException("Invalid data format (" + ex.getMessage() + ")");  
        }
    }
    
    public void writePlaylist() throws IOException
    {
        BufferedWriter writer = null;
        try
        {
            // FileWriter truncates the existing file, and comment or blank lines from a read are
            // not written back.
            writer = new BufferedWriter(new FileWriter(_file));
            for (PlaylistEntry entry : _entries)
            {
                writer.write(entry.getAbsolutePath() + DELIMITER);
                writer.write(entry.getPlaybackTransposition() + DELIMITER);
                writer.write(entry.getPlaybackTempo() + DELIMITER);
                writer.write(entry.getPlaybackVolume() + "\n");
            }
        }
        finally
        {
            if (writer != null)
                writer.close();
        }
    }
}
