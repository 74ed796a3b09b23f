package com.deltopia.jface.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Layout helpers for dialogs built with grid layouts.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Creates a composite without margins that lays its children out in a grid.
     *
     * @param columns the number of grid columns
     * @param gridDataStyle the {@link GridData} style bits of the composite in its parent
     * @param equalWidth true to make all columns equally wide
     */
    public static Composite createComposite(Composite parent, int columns, int gridDataStyle, boolean equalWidth) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, equalWidth);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(gridDataStyle));
        composite.setFont(parent.getFont());
        return composite;
    }

    /**
     * Inserts an empty row of the dialog's vertical spacing.
     *
     * @param spanAll true to let the space span all columns of the parent's grid, false for one cell
     */
    public static Label insertSpace(Composite parent, boolean spanAll) {
        Label space = new Label(parent, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.TOP, spanAll, false);
        data.heightHint = convertDLUsToPixels(IDialogConstants.VERTICAL_SPACING, false);
        if (spanAll && parent.getLayout() instanceof GridLayout) {
            data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
        }
        space.setLayoutData(data);
        return space;
    }

    /**
     * Takes the control out of the keyboard traversal (tab) order; it keeps its place on screen.
     *
     * @param parent the composite (dialog area) the control lies in; the control is taken out of
     *            the tab list of its own parent, the only list that holds it
     */
    public static void removeControlFromTabOrder(Control control, Composite parent) {
        Composite owner = control.getParent();
        List<Control> tabList = new ArrayList<>(Arrays.asList(owner.getTabList()));
        if (tabList.remove(control)) {
            owner.setTabList(tabList.toArray(new Control[tabList.size()]));
        }
    }

    /**
     * Converts dialog units to pixels with the metrics of the JFace dialog font.
     *
     * @param horizontal true for a width, false for a height
     */
    public static int convertDLUsToPixels(int dlus, boolean horizontal) {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        GC gc = new GC(display);
        try {
            gc.setFont(JFaceResources.getDialogFont());
            FontMetrics metrics = gc.getFontMetrics();
            return horizontal ? Dialog.convertHorizontalDLUsToPixels(metrics, dlus)
                    : Dialog.convertVerticalDLUsToPixels(metrics, dlus);
        } finally {
            gc.dispose();
        }
    }
}
