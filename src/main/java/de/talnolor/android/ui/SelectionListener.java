package de.talnolor.android.ui;

/**
 * Notified when a choice is made on a panel.
 */
public interface SelectionListener
{
    /**
     * ListDialog passes NO_SELECTION and itself; the actual index comes from the panel.
     */
    public abstract void onSelected(Choice choice, BasePanel screen);
}
