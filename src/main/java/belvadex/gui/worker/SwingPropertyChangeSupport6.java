package belvadex.gui.worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

public final class SwingPropertyChangeSupport6 extends PropertyChangeSupport {
    static final long serialVersionUID = 7162625831330845068L;
    private final boolean notifyOnEDT;

    public SwingPropertyChangeSupport6(Object sourceBean) {
        this(sourceBean, false);
    }

    public SwingPropertyChangeSupport6(Object sourceBean, boolean notifyOnEDT) {
        super(sourceBean);
        this.notifyOnEDT = notifyOnEDT;
    }

    @Override
	public void firePropertyChange(final PropertyChangeEvent evt) {
        if (evt == null) {
            throw new NullPointerException();
        }
        if (isNotifyOnEDT() && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
                    firePropertyChange(evt);
                }
            });
        } else {
            super.firePropertyChange(evt);
        }
    }

    public final boolean isNotifyOnEDT() {
        return notifyOnEDT;
    }
}
