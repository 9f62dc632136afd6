/*
 * A UI-thread task that rebuilds the owner row's column cells from its current texts and images.
 */
package de.talnolor.ui;

class RowRefreshTask implements Runnable
{
    final TextRowView owner;

    RowRefreshTask(TextRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.updateColumns();
    }
}
