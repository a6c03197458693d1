package belvadex.gui.widgets;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Tabla cuyas celdas muestran los componentes que contienen (JLabel, JButton).
 * Al pulsar una celda con un boton se ejecuta su accion.
 */
public class JComponentTable extends JTable {

	private static final long serialVersionUID = 1L;

	public JComponentTable(int rows, int cols) {
		super(rows, cols);
		// Registered for Object.class, so it covers every column of the default model.
		// Non-component values keep the default text rendering.
		setDefaultRenderer(Object.class, new ComponentRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				// rowAtPoint and columnAtPoint return -1 for a click outside the rows or columns,
				// such as the empty area under the last row.
				if (row < 0 || col < 0) {
					return;
				}
				Object value = getValueAt(row, col);
				// Disabled buttons are ignored. doClick(0) fires the action without the visible
				// pressed delay.
				if (value instanceof AbstractButton && ((AbstractButton) value).isEnabled()) {
					((AbstractButton) value).doClick(0);
				}
			}
		});
	}

	/**
	 * las celdas no se editan: contienen componentes
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// With editing off, a double click opens no text editor over the cell, so the component
		// stays visible.
		return false;
	}

	/**
	 * muestra el componente de la celda; los demas valores como texto
	 */
	private static class ComponentRenderer implements TableCellRenderer {
		private final DefaultTableCellRenderer m_default = new DefaultTableCellRenderer();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The stored component instance itself is painted, not a copy. The selection and focus
			// flags do not change its look.
			if (value instanceof Component) {
				return (Component) value;
			}
			return m_default.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
