package com.zaldetra.mainview.dataserver;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * JTable extension includes some special handling to work around a swing bug
 */
public class DSTable extends JTable {


    public DSTable(final TableModel dataModel) {
        super( dataModel );
        // Makes the table end an active edit when focus moves out of it, so a typed value is not
        // left sitting in an open editor.
        putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );
    }


    /**
     * Override of default cell editor creation, so we can build a custom editor
     */
    @Override
    public TableCellEditor getCellEditor( final int r, final int c ) {
        final TableCellEditor old = super.getCellEditor( r, c );
        // An editor that is already a DSCellEditor is returned unchanged, so it is never wrapped a
        // second time.
        if (old instanceof DSCellEditor)
            return old;
        final Class< ? > cc = getModel().getColumnClass( c );
        // Only String columns get the custom editor. Every other column class keeps the editor
        // Swing supplies.
        if (cc != String.class)
            return old;
        /*
         * Build a custom editor with some special handling to overcome the deficiencies
         * in the editors provided by swing.
         */
        return new DSCellEditor( new JTextField() );
    }



    /**
     * Custom cell editor for Strings
     */
    public static class DSCellEditor extends DefaultCellEditor {

        public DSCellEditor( final JTextField f ) {
            super( f );
            f.getCaret().setVisible( true );
            // Editing starts on a single click instead of the default double click.
            setClickCountToStart( 1 );
        }


        /**
         * Code runs when edit is canceled, adds smarts to not complete an active edit
         */
        @Override
        public void cancelCellEditing() {
            // Escape-style cancels arrive while the field has focus and discard the text. A cancel
            // that arrives while the field lacks focus, such as on focus loss, commits the typed
            // value instead.
            if (editorComponent.hasFocus())
                super.cancelCellEditing();
            else
                super.stopCellEditing();
        }
    }

}
