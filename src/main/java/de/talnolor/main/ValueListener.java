package de.talnolor.main;

/**
 * Interface for a value field, providing a simple input String and an index.
 */
public interface ValueListener {
    
    /**
     * Sets the user-readable text.
     */
    public void setText(String text);
    
    /**
     * Sets the key index pointing to the selected entry.
     * 
     * @param reference a key pointing to the selected entry
     */
    public void setIndex(int reference);
    
}
