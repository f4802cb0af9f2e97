/*
 * Holds the user's MIDI player settings and reads and writes them as an XML properties file named
 * by DEFAULT_PREFS_FILE in the user's home directory. The constructor loads that file, falling
 * back to a built-in default for every key that is absent, and savePreferences writes every field
 * back under the same keys. Getters and setters between those two calls only change the in-memory
 * fields. A static table of colour themes is rebuilt by each constructor call, and the static
 * lookups findTheme and getAvailableThemes read that table. Bit masks per examiner decide which
 * meta event kinds a view shows.
 */
package com.torralia.yodi;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.swing.UIManager;

public class YodiPreferences
{
    /**
     * Both keys are matched against the stored or given key after upper-casing it, so the
     * comparison ignores case; either constant counts as valid.
     */
    private static final String PREVIOUS_LICENSE_KEY = "CT1987";
    
    private static final String MAGIC_LICENSE_KEY    = "N91M94O98";
    
    /**
     * These names select which mask the meta-info methods read or write; only Main, Key and Score
     * are matched there, so passing EVENT_EXAMINER sets nothing and reads as 0 or false.
     */
    public static final String MAIN_EXAMINER       = "Main";
    public static final String KEY_EXAMINER        = "Key";
    public static final String SCORE_EXAMINER      = "Score";
    public static final String EVENT_EXAMINER      = "Event";
    
    /**
     * Joined to the user.home system property by the constructor to form the full path used for
     * both loading and saving.
     */
    private static final String DEFAULT_PREFS_FILE = "midiyodi.xml";
    
    /**
     * Keys under which each field is stored in the XML file; savePreferences and the constructor
     * must use the same key for a value to survive a restart.
     */
    private static final String  PROP_SYNT              = "midiyodi.synthesizer";
    private static final String  PROP_MIDI_PATH         = "midiyodi.filepath";
    private static final String  PROP_PLAYLIST_PATH     = "midiyodi.playlistpath";
    private static final String  PROP_EXAMINER          = "midiyodi.examiner";
    private static final String  PROP_LANGUAGE          = "midiyodi.language";
    private static final String  PROP_LOOK_AND_FEEL     = "midiyodi.look_and_feel";
    private static final String  PROP_THEME             = "midiyodi.theme";
    private static final String  PROP_KEY              = "midiyodi.licensekey";
    private static final String  PROP_STARTUP_FILENAME  = "midiyodi.startupfilename";
    private static final String  PROP_METAS_IN_MAIN     = "midiyodi.metas.main";
    private static final String  PROP_METAS_IN_SCORE    = "midiyodi.metas.score";
    private static final String  PROP_METAS_IN_KEYBOARD = "midiyodi.metas.keyboard";
    private static final String  PROP_MAIN_WDW_RECTANGLE = "midiyodi.mainwdw.rectangle";
    private static final String  PROP_OPEN_FILE_RECTANGLE = "midiyodi.openfile.rectangle";
    private static final String  PROP_FILE_EXP_RECTANGLE = "midiyodi.fileexplorer.rectangle";
    private static final String  PROP_JUKEBOX_RECTANGLE = "midiyodi.jukebox.rectangle";
    private static final String  PROP_SCORE_EXAMINER_RECTANGLE = "midiyodi.scoreexaminer.rectangle";
    private static final String  PROP_KEYBOARD_EXAMINER_RECTANGLE = "midiyodi.keyboardexaminer.rectangle";
    private static final String  PROP_EVENT_EXAMINER_RECTANGLE = "midiyodi.eventexaminer.rectangle";
    
    /**
     * Fixed colours that do not change with the selected theme, unlike the beat and track
     * backgrounds.
     */
    private static final Color COLOR_BEAT_FG       = Color.WHITE;
    private static final Color COLOR_TRACK_NAME    = Color.BLACK;
    private static final Color COLOR_SELECTION_BG  = new Color(230,230,230);
    
    /**
     * Single-bit flags meant to be OR-ed into the per-examiner masks and tested with a bitwise AND
     * in showMetaInfo.
     */
    public static final int META_MARKER_FLAG         = 0x0001;
    public static final int META_TIME_SIGNATURE_FLAG = 0x0002;
    public static final int META_KEY_SIGNATURE_FLAG  = 0x0004;
    public static final int META_TEMPO_FLAG          = 0x0008;
    public static final int META_LYRICS_FLAG         = 0x0010;
    public static final int META_TEXT_FLAG           = 0x0020;
    
    
    
    // Nombre del archivo en el que vamos a guardar las preferencias
    private String  _filename;
    
    private String  _midiPath;
    private String  _playlistPath;
    private String  _synt;
    private String  _examiner;
    /**
     * The constructor overwrites this with the stored language or, when none is stored, with the
     * same "en" default.
     */
    private String  _language  = "en";
    private Theme   _theme;
    private String  _lookAndFeel;
    private String  _licenseKey;
    private String  _startupFilename;
    /**
     * Bit masks built from the META_*_FLAG constants; each examiner view keeps its own mask.
     */
    private int     _metasInMain;
    private int     _metasInScore;
    private int     _metasInKeyboard;
    /**
     * Each rectangle is stored in the file as "x,y,width,height" and gets its own default size
     * when missing or malformed.
     */
    private Rectangle _mainWdwRect;
    private Rectangle _fileChooserRect;
    private Rectangle _fileExplorerRect;
    private Rectangle _jukeboxRect;
    private Rectangle _scoreExaminerRect;
    private Rectangle _keyboardExaminerRect;
    private Rectangle _eventExaminerRect;
    
    
    /**
     * A named pair of colours: beatBg is also returned as the track foreground, and toString
     * returns the ID so the theme can be shown directly in a list.
     */
    public class Theme
    {
      public String themeID;
      public Color beatBg;
      public Color trackBg;
      
      public Theme(String id, Color beat, Color track)
      {
        themeID = id;
        beatBg = beat;
        trackBg = track;
      }
      
      @Override
      public String toString()
      {
        return themeID;
      }
    }

    /**
     * Static and shared by all instances, but filled only by initThemes inside the constructor, so
     * the static lookups need at least one constructed instance first.
     */
    private static Theme[] _themes;
    
    
    
    /**
     * Declares MidiUnavailableException because asking MidiSystem for the default synthesizer can
     * throw it when no synthesizer name is stored.
     */
    public YodiPreferences() throws MidiUnavailableException
    {
        Properties props = new Properties();
        String userHome  = System.getProperties().getProperty("user.home");
        String fileSep   = System.getProperties().getProperty("file.separator");
        _filename = userHome + fileSep +DEFAULT_PREFS_FILE;
        
        // Any failure here, such as a missing file on first run or malformed XML, is ignored,
        // leaving props empty so every value below takes its default.
        try
        {
            FileInputStream stream = new FileInputStream(_filename);
            props.loadFromXML(stream);
            stream.close();
        }
        catch (Exception e)
        {
        }
        
        // Si las preferencias realmente existen las cargo, de lo contrario queda todo por defecto
        String tmp;
        
        _language = props.getProperty(PROP_LANGUAGE);
        if (_language == null)
          _language = "en";
        
        _startupFilename = props.getProperty(PROP_STARTUP_FILENAME);
        if (_startupFilename == null)
          _startupFilename = "";
        
        _examiner = props.getProperty(PROP_EXAMINER);
        if (_examiner == null)
          _examiner = KEY_EXAMINER;
        
        // initThemes must run before findTheme, which indexes into _themes; an unknown stored ID
        // also falls back to the first theme, Blue.
        tmp = props.getProperty(PROP_THEME);
        initThemes();
        _theme = (tmp == null) ? _themes[0] : findTheme(tmp);
        
        // With no stored value, the name of the look and feel currently installed in UIManager is
        // used, or "Default" if none is installed.
        _lookAndFeel = props.getProperty(PROP_LOOK_AND_FEEL);
        if (_lookAndFeel == null)
          _lookAndFeel = (UIManager.getLookAndFeel() == null)? "Default" : UIManager.getLookAndFeel().getName();
          
        // With no stored name, the device name of the system default synthesizer is recorded, so
        // the saved file always holds a concrete name from then on.
        _synt = props.getProperty(PROP_SYNT);
        if (_synt == null)
        {
            Synthesizer synt = MidiSystem.getSynthesizer();
            _synt = (synt != null) ? synt.getDeviceInfo().getName() : "Unknown";
        }
        
        // The null check comes first so isLicenseKeyValid, which upper-cases _licenseKey, is only
        // reached with a non-null key; an invalid stored key is replaced by an empty string.
        _licenseKey = props.getProperty(PROP_KEY);
        if (_licenseKey == null || !isLicenseKeyValid())
          _licenseKey = "";
        
        _midiPath = props.getProperty(PROP_MIDI_PATH);
        if (_midiPath == null)
            _midiPath = userHome;
        
        _playlistPath = props.getProperty(PROP_PLAYLIST_PATH);
        if (_playlistPath == null)
            _playlistPath = userHome;
        
        // The stored mask is parsed as a decimal integer; a non-numeric value throws
        // NumberFormatException out of the constructor, since only the file read above is wrapped
        // in a try.
        tmp = props.getProperty(PROP_METAS_IN_MAIN);
        // Default mask is 0x01|0x02|0x04|0x08|0x10 = 31: every kind except plain text.
        _metasInMain = META_MARKER_FLAG | META_TIME_SIGNATURE_FLAG | META_KEY_SIGNATURE_FLAG | META_TEMPO_FLAG | META_LYRICS_FLAG;
        if (tmp != null)
            _metasInMain = Integer.parseInt(tmp);
        
        tmp = props.getProperty(PROP_METAS_IN_SCORE);
        // Default mask is 0x01|0x10 = 17, showing only markers and lyrics; the keyboard mask below
        // uses the same default.
        _metasInScore = META_MARKER_FLAG | META_LYRICS_FLAG;
        if (tmp != null)
            _metasInScore = Integer.parseInt(tmp);
        
        tmp = props.getProperty(PROP_METAS_IN_KEYBOARD);
        _metasInKeyboard = META_MARKER_FLAG | META_LYRICS_FLAG;
        if (tmp != null)
            _metasInKeyboard = Integer.parseInt(tmp);
        
        // parseRectangleProp returns null for both an absent and a malformed value, so a single
        // null check covers both cases; the main window then defaults to 800x500 at the origin.
        tmp = props.getProperty(PROP_MAIN_WDW_RECTANGLE);
        Rectangle rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 800, 500);
        _mainWdwRect = rect;
        
        tmp = props.getProperty(PROP_OPEN_FILE_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(10, 10, 500, 400);
        _fileChooserRect = rect;
        
        tmp = props.getProperty(PROP_FILE_EXP_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 800, 500);
        _fileExplorerRect = rect;
        
        tmp = props.getProperty(PROP_JUKEBOX_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 650, 350);
        _jukeboxRect = rect;
        
        tmp = props.getProperty(PROP_SCORE_EXAMINER_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 650, 450);
        _scoreExaminerRect = rect;
        
        tmp = props.getProperty(PROP_KEYBOARD_EXAMINER_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 650, 450);
        _keyboardExaminerRect = rect;
        
        tmp = props.getProperty(PROP_EVENT_EXAMINER_RECTANGLE);
        rect = parseRectangleProp(tmp);
        if (rect == null)
          rect = new Rectangle(0, 0, 750, 450);
        _eventExaminerRect = rect;
    }


    /**
     * Turns "x,y,width,height" into a Rectangle; for example "10,20,300,400" gives x=10, y=20,
     * width=300, height=400, while "10,20,300", null, or any part that fails to parse returns
     * null.
     */
    private Rectangle parseRectangleProp(String prop)
    {
        Rectangle rect  = null;
        
        if (prop != null)
        {
            // Parts are not trimmed, so a value written as "10, 20, 300, 400" fails parseInt on "
            // 20" and yields null; savePreferences writes the values without spaces.
            String values[] = prop.split(",");
            if (values.length == 4)
            {
                try
                {
                  Rectangle r = new Rectangle(Integer.parseInt(values[0]),
                                              Integer.parseInt(values[1]),
                                              Integer.parseInt(values[2]),
                                              Integer.parseInt(values[3]));
                  rect = r;
                }
                catch(NumberFormatException ex)
                {  // Si no me dan el valor correcto se queda con el default de la
                   // variable rect
                }
            }
        }
          
        return rect;
    }


    /**
     * Order matters: index 0, Blue, is the fallback used by the constructor and by findTheme.
     */
    private void initThemes()
    {
      _themes = new Theme[7];
      int i = 0;
      
      _themes[i] = new Theme("Blue",   new Color( 79, 129, 188),  new Color(208, 216, 227));
      i++;
      _themes[i] = new Theme("Purple", new Color(128, 100, 161),  new Color(215, 211, 225));
      i++;
      _themes[i] = new Theme("Cyan",   new Color( 74, 172, 197),  new Color(208, 229, 232));
      i++;
      _themes[i] = new Theme("Green",  new Color(155, 187,  88),  new Color(222, 231, 210));
      i++;
      _themes[i] = new Theme("Orange", new Color(247, 150,  71),  new Color(253, 221, 208));
      i++;
      _themes[i] = new Theme("Red",    new Color(192,  80,  77),  new Color(232, 208, 208));
      i++;
      _themes[i] = new Theme("Black",  new Color( 50,  50,  50),  new Color(200, 200, 200));
    }


    /**
     * Rebuilds the whole property set from the fields and overwrites the file, so every setting is
     * written even if unchanged; file errors propagate to the caller.
     */
    public void savePreferences() throws Exception
    {
        Properties props = new Properties();
        
        // Todos al misimo nivel
        props.setProperty(PROP_SYNT,          _synt);
        // Properties.setProperty rejects null values with a NullPointerException, so every string
        // field must be non-null at save time; the constructor guarantees this, but a setter given
        // null does not.
        props.setProperty(PROP_MIDI_PATH,     _midiPath);
        props.setProperty(PROP_PLAYLIST_PATH, _playlistPath);
        props.setProperty(PROP_EXAMINER,      _examiner);
        props.setProperty(PROP_LANGUAGE,      _language);
        // Only the ID is stored; on load findTheme maps it back to the colours in the theme table.
        props.setProperty(PROP_THEME,         _theme.themeID);
        props.setProperty(PROP_LOOK_AND_FEEL, _lookAndFeel);
        props.setProperty(PROP_KEY,           _licenseKey);
        props.setProperty(PROP_STARTUP_FILENAME, _startupFilename);
        props.setProperty(PROP_METAS_IN_MAIN, Integer.toString(_metasInMain));
        props.setProperty(PROP_METAS_IN_SCORE, Integer.toString(_metasInScore));
        props.setProperty(PROP_METAS_IN_KEYBOARD, Integer.toString(_metasInKeyboard));
        // Written with no spaces in exactly the comma form that parseRectangleProp reads back.
        props.setProperty(PROP_MAIN_WDW_RECTANGLE, String.format("%d,%d,%d,%d", _mainWdwRect.x, _mainWdwRect.y, 
                                                                                _mainWdwRect.width, _mainWdwRect.height));
        props.setProperty(PROP_FILE_EXP_RECTANGLE, String.format("%d,%d,%d,%d", _fileExplorerRect.x, _fileExplorerRect.y, 
                                                                                _fileExplorerRect.width, _fileExplorerRect.height));
        props.setProperty(PROP_JUKEBOX_RECTANGLE,  String.format("%d,%d,%d,%d", _jukeboxRect.x, _jukeboxRect.y, 
                                                                                _jukeboxRect.width, _jukeboxRect.height));
        props.setProperty(PROP_OPEN_FILE_RECTANGLE, String.format("%d,%d,%d,%d", _fileChooserRect.x, _fileChooserRect.y, 
                                                                                 _fileChooserRect.width, _fileChooserRect.height));
        props.setProperty(PROP_SCORE_EXAMINER_RECTANGLE, String.format("%d,%d,%d,%d", _scoreExaminerRect.x, _scoreExaminerRect.y, 
                                                                                      _scoreExaminerRect.width, _scoreExaminerRect.height));
        props.setProperty(PROP_KEYBOARD_EXAMINER_RECTANGLE, String.format("%d,%d,%d,%d", _keyboardExaminerRect.x, _keyboardExaminerRect.y, 
                                                                                         _keyboardExaminerRect.width, _keyboardExaminerRect.height));
        props.setProperty(PROP_EVENT_EXAMINER_RECTANGLE, String.format("%d,%d,%d,%d", _eventExaminerRect.x, _eventExaminerRect.y, 
                                                                                      _eventExaminerRect.width, _eventExaminerRect.height));
        
        // The same path the constructor read from, so the next instance loads what was saved here.
        FileOutputStream ostream = new FileOutputStream(_filename);
        props.storeToXML(ostream, "Midi Yodi properties");
        ostream.close();
    }


    public void setLanguage(String name)
    {
        _language = name;
    }
    
    
    public String getLanguage()
    {
        return _language;
    }
    
    public void setSynthesizer(String name)
    {
        _synt = name;
    }
    
    public String getSynthesizer()
    {
        return _synt;
    }
    
    
    public void setLookAndFeel(String name)
    {
        _lookAndFeel = name;
    }
    
    
    public String getLookAndFeel()
    {
        return _lookAndFeel;
    }
    
    
    public void setMidiFilePath(String name)
    {
        _midiPath = name;
    }
    
    
    public String getMidiFilePath()
    {
        return _midiPath;
    }
    
    
    public void setPlaylistPath(String name)
    {
        _playlistPath = name;
    }
    
    
    public String getPlaylistPath()
    {
        return _playlistPath;
    }
    
    
    public void setExaminer(String name)
    {
        _examiner = name;
    }
    
    
    public String getExaminer()
    {
        return _examiner;
    }
    
    
    public void setLicenseKey(String name)
    {
        _licenseKey = name;
    }
    
    
    public String getLicenseKey()
    {
        return _licenseKey;
    }
    
    // Esto lo podemos usar desde el creador de la clase
    public Boolean isLicenseKeyValid()
    {
        // Upper-cases the current key before comparing, so "abc" and "ABC" are treated the same;
        // the constructor calls this only after ensuring the key is non-null.
        if (!_licenseKey.toUpperCase().equals(MAGIC_LICENSE_KEY) && !_licenseKey.toUpperCase().equals(PREVIOUS_LICENSE_KEY))
            return false;
        else
            return true;
    }
    
    /**
     * Same test as isLicenseKeyValid but applied to the argument, so a key can be checked before
     * it is stored; a null argument throws.
     */
    public Boolean isValidLicenseKey(String key)
    {
        if (!key.toUpperCase().equals(MAGIC_LICENSE_KEY) && !key.toUpperCase().equals(PREVIOUS_LICENSE_KEY))
            return false;
        else
            return true;
    }
    
    public void setStartupFilename(String filename)
    {
      _startupFilename = filename;
    }
    
    
    public String getStartupFilename()
    {
      return _startupFilename;
    }

    
    /**
     * The Rectangle is stored by reference, and the getter returns that same object, so a caller
     * that later mutates it changes what savePreferences will write; this holds for every
     * rectangle accessor below.
     */
    public void setMainWindowRectangle(Rectangle rect)
    {
      _mainWdwRect = rect;
    }
    
    
    public Rectangle getMainWindowRectangle()
    {
      return _mainWdwRect;
    }

    
    public void setFileExplorerRectangle(Rectangle rect)
    {
      _fileExplorerRect = rect;
    }
    
    
    public Rectangle getFileExplorerRectangle()
    {
      return _fileExplorerRect;
    }

    
    public void setFileChooserRectangle(Rectangle rect)
    {
      _fileChooserRect = rect;
    }
    
    
    public Rectangle getFileChooserRectangle()
    {
      return _fileChooserRect;
    }

    
    public void setJukeboxRectangle(Rectangle rect)
    {
      _jukeboxRect = rect;
    }
    
    
    public Rectangle getJukeboxRectangle()
    {
      return _jukeboxRect;
    }

    
    public void setScoreExaminerRectangle(Rectangle rect)
    {
      _scoreExaminerRect = rect;
    }
    
    
    public Rectangle getScoreExaminerRectangle()
    {
      return _scoreExaminerRect;
    }

    
    public void setKeyboardExaminerRectangle(Rectangle rect)
    {
      _keyboardExaminerRect = rect;
    }
    
    
    public Rectangle getKeyboardExaminerRectangle()
    {
      return _keyboardExaminerRect;
    }

    
    public void setEventExaminerRectangle(Rectangle rect)
    {
      _eventExaminerRect = rect;
    }
    
    
    public Rectangle getEventExaminerRectangle()
    {
      return _eventExaminerRect;
    }

    
    // Uno de los tres valores aca abajo: "Main", "Key" o "Score"
    public void setShownMetaInfo(String type, int flags)
    {
        // An unrecognised type, including EVENT_EXAMINER, is ignored silently and no mask changes.
        if (type.equals(MAIN_EXAMINER))
            _metasInMain = flags;
        else if (type.equals(KEY_EXAMINER))
            _metasInKeyboard = flags;
        else if (type.equals(SCORE_EXAMINER))
            _metasInScore = flags;
    }
    
    
    // Uno de los tres valores aca abajo: "Main", "Key" o "Score"
    public int getShownMetaInfo(String type)
    {
        // Returns 0 for an unrecognised type, which reads as "show nothing" to callers testing
        // bits.
        if (type.equals(MAIN_EXAMINER))
            return _metasInMain;
        else if (type.equals(KEY_EXAMINER))
            return _metasInKeyboard;
        else if (type.equals(SCORE_EXAMINER))
            return _metasInScore;
        
        return 0;
    }
    
    
    // Uno de los tres valores aca abajo: "Main", "Key" o "Score"
    public boolean showMetaInfo(String type, int flag)
    {
        // A flag is shown when its bit is set in the chosen mask; for example with the score
        // default 17, META_LYRICS_FLAG gives 17&16=16 and true, while META_TEMPO_FLAG gives 17&8=0
        // and false.
        if (type.equals(MAIN_EXAMINER))
        {
            if ((_metasInMain & flag) > 0)
                return true;
            return false;
        }
        else if (type.equals(KEY_EXAMINER))
        {
            if ((_metasInKeyboard & flag) > 0)
                return true;
            return false;
        }
        else if (type.equals(SCORE_EXAMINER))
        {
            if ((_metasInScore & flag) > 0)
                return true;
            return false;
        }
        
        return false;
    }
    
    
    public void setTheme(String themeID)
    {
      // An ID not in the theme table silently selects the first theme instead of failing.
      _theme = findTheme(themeID);
    }
    
    
    public Theme getTheme()
    {
      return _theme;
    }
    
    
    /**
     * Exact, case-sensitive match on themeID; when nothing matches, the first theme is returned,
     * so the result is never null once the table is filled.
     */
    public static Theme findTheme(String themeID)
    {
      Theme retTheme = _themes[0];
      
      for (int i = 0; i < _themes.length; i++)
      {
        if (_themes[i].themeID.equals(themeID))
          return _themes[i];
      }
      
      return retTheme;
    }
    
    
    /**
     * Returns the shared array itself, so callers see the same Theme objects the preferences hold.
     */
    public static Theme[] getAvailableThemes()
    {
      return _themes;
    }
    
    
    /**
     * Both background colours come from the current theme, so setTheme changes them immediately.
     */
    public Color getBeatBg()
    {
        return _theme.beatBg;
    }
    
    public Color getBeatFg()
    {
        return COLOR_BEAT_FG;
    }

    public Color getTrackBg()
    {
        return _theme.trackBg;
    }
    
    /**
     * Track text uses the theme's beat background colour, so the track foreground changes with the
     * theme.
     */
    public Color getTrackFg()
    {
        return getBeatBg();
    }
    
    public Color getTrackNameFg()
    {
        return COLOR_TRACK_NAME;
    }
    
    public Color getSelectionBg()
    {
        return COLOR_SELECTION_BG;
    }
    
}
