package fntd.core.options;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * All options of the FNTD workflow, in four groups. Every public field of a group is one option,
 * stored under the key "group.field" in XML files and in ImageJ's preferences.
 */
public class FNTDoptions implements Serializable {

    /** Prefix of the keys in ImageJ's preferences. */
    static final String PREFS_PREFIX = "fntd.";

    public ProcessingOptions processingOptions = new ProcessingOptions();
    public CorrectionOptions correctionOptions = new CorrectionOptions();
    public TrackerOptions trackerOptions = new TrackerOptions();
    public LinkerOptions linkerOptions = new LinkerOptions();

    /**
     * Default options.
     */
    public FNTDoptions() {
    }

    /**
     * Reads the options from a file written by saveAsXML.
     *
     * @param path options file
     * @throws IOException if the file is missing or is no complete options file
     */
    public FNTDoptions(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.loadFromXML(in);
        }
        for (Object group : groups()) {
            for (Field f : group.getClass().getFields()) {
                if (!isOption(f)) continue;
                String value = props.getProperty(key(group, f));
                if (value == null) throw new IOException(path + " is not a valid options file (" + key(group, f) + " missing).");
                try {
                    setValue(group, f, value);
                } catch (IllegalArgumentException e) {
                    throw new IOException(path + ": bad value of " + key(group, f), e);
                }
            }
        }
    }

    /**
     * Options stored in ImageJ's preferences by toPrefs, defaults where none are stored.
     *
     * @param fromPrefs unused, selects this constructor
     */
    public FNTDoptions(boolean fromPrefs) {
        for (Object group : groups()) {
            for (Field f : group.getClass().getFields()) {
                String value = Prefs.get(PREFS_PREFIX + key(group, f), null);
                if (value == null || !isOption(f)) continue;
                try {
                    setValue(group, f, value);
                } catch (IllegalArgumentException e) {
                    // keeps the default of a value that cannot be read
                }
            }
        }
    }

    /**
     * Deep copy.
     *
     * @param org options to copy; null gives the defaults
     */
    public FNTDoptions(FNTDoptions org) {
        if (org == null) return;
        Object[] src = org.groups();
        Object[] dst = groups();
        for (int i = 0; i < dst.length; i++) {
            for (Field f : dst[i].getClass().getFields()) {
                if (isOption(f)) setValue(dst[i], f, getValue(src[i], f));
            }
        }
    }

    /**
     * Saves every option to a plain XML file.
     *
     * @param path destination file
     * @throws IOException if the file cannot be written
     */
    public void saveAsXML(String path) throws IOException {
        Properties props = new Properties();
        for (Object group : groups()) {
            for (Field f : group.getClass().getFields()) {
                if (isOption(f)) props.setProperty(key(group, f), getValue(group, f));
            }
        }
        try (OutputStream out = new FileOutputStream(path)) {
            props.storeToXML(out, "FNTD options");
        }
    }

    /**
     * Stores every option in ImageJ's preferences.
     */
    public void toPrefs() {
        for (Object group : groups()) {
            for (Field f : group.getClass().getFields()) {
                if (isOption(f)) Prefs.set(PREFS_PREFIX + key(group, f), getValue(group, f));
            }
        }
    }

    /**
     * Shows all options in an ImageJ dialog.
     *
     * @return false if the dialog was cancelled (nothing changed), true with the new values
     */
    public boolean getValuesViaDialog() {
        GenericDialog gd = new GenericDialog("FNTD options");
        for (Object group : groups()) {
            gd.addMessage(group.getClass().getSimpleName());
            for (Field f : group.getClass().getFields()) {
                if (!isOption(f)) continue;
                String value = getValue(group, f);
                if (f.getType() == boolean.class) {
                    gd.addCheckbox(f.getName(), Boolean.parseBoolean(value));
                } else if (f.getType() == String.class) {
                    gd.addChoice(f.getName(), choices(f), value);
                } else {
                    gd.addNumericField(f.getName(), Double.parseDouble(value), f.getType() == int.class ? 0 : 3);
                }
            }
        }
        gd.showDialog();
        if (gd.wasCanceled()) return false;
        for (Object group : groups()) {
            for (Field f : group.getClass().getFields()) {
                if (!isOption(f)) continue;
                if (f.getType() == boolean.class) {
                    setValue(group, f, Boolean.toString(gd.getNextBoolean()));
                } else if (f.getType() == String.class) {
                    setValue(group, f, gd.getNextChoice());
                } else {
                    double d = gd.getNextNumber();
                    setValue(group, f, f.getType() == int.class ? Long.toString(Math.round(d)) : Double.toString(d));
                }
            }
        }
        return true;
    }

    private Object[] groups() {
        return new Object[]{processingOptions, correctionOptions, trackerOptions, linkerOptions};
    }

    /** Options are the non-static public fields of a group; static ones list the choices. */
    private static boolean isOption(Field f) {
        return !java.lang.reflect.Modifier.isStatic(f.getModifiers());
    }

    private static String[] choices(Field f) {
        switch (f.getName()) {
            case "amplitudeMethod": return ProcessingOptions.AMPLITUDE_METHODS;
            case "widthMethod": return ProcessingOptions.WIDTH_METHODS;
            default: return CorrectionOptions.BACKGROUND_METHODS;
        }
    }

    private String key(Object group, Field f) {
        String groupName = group.getClass().getSimpleName();
        return Character.toLowerCase(groupName.charAt(0)) + groupName.substring(1) + "." + f.getName();
    }

    private static String getValue(Object group, Field f) {
        try {
            return String.valueOf(f.get(group));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setValue(Object group, Field f, String value) {
        if (!isOption(f)) return;
        try {
            if (f.getType() == boolean.class) {
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(value);
                f.setBoolean(group, Boolean.parseBoolean(value));
            } else if (f.getType() == int.class) {
                f.setInt(group, Integer.parseInt(value.trim()));
            } else if (f.getType() == double.class) {
                f.setDouble(group, Double.parseDouble(value.trim()));
            } else {
                f.set(group, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
