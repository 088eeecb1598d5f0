/*
 * Stored by constant name, as the text_to_speech preference is read.
 */
package unnamed;

public enum OnOffSetting {
    ON, OFF
}
