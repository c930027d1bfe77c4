package it.sellatec.applet;

import it.sellatec.ellips.capi.Certificate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Implements test list of user credentials under a token.
 */
public class CredList extends JPanel {
    
    /**
     * The per-credential arrays are all indexed by the position in creds, which is also the table
     * row, because rows are added in the same order.
     */
    private TokenLoggedList parent;
    private String[] creds;
    private Certificate[] certs;
    private int[] remdd;
    private boolean[] valids;
    private boolean[] expiring;
    
    JTable jTableList = new JTable();
    JScrollPane jScrollPanelList = new JScrollPane();
    JButton jButtonDetail = new JButton();
        
    public java.awt.Insets getInsets() {
        return new java.awt.Insets(3, 3, 3, 3);
    }
    
    /**
     * Costructor.
     */
    public CredList (TokenLoggedList parent, String[] creds) {
        
        super();
        try {
            this.parent = parent;
            this.creds = creds;
            
            // With no credentials the arrays stay null, and jbInit shows an empty panel, so the
            // getters and setters must not be called.
            if ((this.creds != null) && (this.creds.length > 0)) {
                this.certs = new Certificate[this.creds.length];
                this.remdd = new int[this.creds.length];
                this.valids = new boolean[this.creds.length];
                this.expiring = new boolean[this.creds.length];
            }
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * List management for credentials (credentials management is made by table model).
     */
    DefaultTableModel listTableModel = new DefaultTableModel() {
        public boolean isCellEditable(int row,  int col) { return false; }
        // The column class comes from row 0, so this must not be called while the table is empty.
        public Class getColumnClass(int c) { return getValueAt(0, c).getClass(); }
    };
    
    /**
     * Table cell render, to support aliases list.
     */
    DefaultTableCellRenderer listCellRender = new DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(
                    JTable table, Object value,boolean isSelected, 
                    boolean hasFocus, int rowIndex, int colIndex
        ) {
            trace("getTableCell[" + rowIndex + "." + colIndex + "]" + value);
            switch (colIndex) {
                case 0:
                    setHorizontalAlignment(LEFT);
                    setBackground(Color.white);
                    setForeground(Color.black);
                    break;
                case 1:
                    setHorizontalAlignment(CENTER);
                    setBackground(Color.white);
                    setForeground(Color.black);
                    if (value instanceof String) {
                        // Column 1 values begin with a one-letter colour code set by addToList:
                        // "r" gives red text and the letter is stripped, so "r31/12/2030" shows as
                        // 31/12/2030.
                        if (((String)value).startsWith("r")) setForeground(Color.red);
                        value = ((String)value).substring(1);
                    }
                    break;
                default:
                    setHorizontalAlignment(CENTER);
                    setBackground(Color.white);
                    setForeground(Color.black);
                    break;
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
        }
    };
    
    /**
     * Initialize grahic environment for the list of credentials.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEtchedBorder());
        listTableModel.addColumn(ActApplet.dictionary.getString("CredList.Table.label1"));
        listTableModel.addColumn(ActApplet.dictionary.getString("CredList.Table.label2"));
        jTableList.setFont(ActApplet.getCurrentFont());
        jTableList.setBackground(Color.white);
        jTableList.setEnabled(true);
        jTableList.setModel(listTableModel);
        jTableList.setShowHorizontalLines(true);
        jTableList.setShowVerticalLines(true);
        // Width 0 lets the layout decide; the height of 80 pixels shows only a few rows before
        // scrolling.
        jTableList.setPreferredScrollableViewportSize(new Dimension(0, 80));
        jTableList.setRowSelectionAllowed(true);
        jTableList.getTableHeader().setReorderingAllowed(false);
        jTableList.getTableHeader().setFont(ActApplet.getCurrentFont());
        jTableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableList.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTableList.setVisible(true);
        TableColumn tc = jTableList.getColumnModel().getColumn(0);
        tc.setPreferredWidth(335);
        tc.setCellRenderer(listCellRender);
        tc = jTableList.getColumnModel().getColumn(1);
        tc.setPreferredWidth(90);
        tc.setCellRenderer(listCellRender);
        jScrollPanelList.setBorder(null);
        jScrollPanelList.setDoubleBuffered(true);
        jScrollPanelList.setFont(ActApplet.getCurrentFont());
        jScrollPanelList.getViewport().add(jTableList);
        jScrollPanelList.setVisible(true);
        
        /* PANEL FOR CERTIFICATE LIST */
        if ((creds == null) || (creds.length == 0)) {
            // The configured table is not added when there is nothing to list, and neither is the
            // detail button.
            removeAll();
            return;
        }
        removeAll();
        add(jScrollPanelList,
                new GridBagConstraints(0,0,3,1,1.0,1.0,GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(3,2,3,2),0,0));
        
        // detail button
        jButtonDetail.setEnabled(true);
        jButtonDetail.setFont(ActApplet.getCurrentFont());
        jButtonDetail.setText(ActApplet.dictionary.getString("TokenLoggedList.jButtonDetail.label"));
        jButtonDetail.setDoubleBuffered(true);
        jButtonDetail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) { detOperation(); }});
        add(jButtonDetail,
                new GridBagConstraints(2,1,1,1,1.0,1.0,GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(3,2,3,2),0,0));
    }

    /**
     * Insert the next credential in list.
     * @param alias    credential alias.
     * @param datfmt   credential expiration date in format dd/MM/yyyy.
     * @param datnum   number of days before expiration.
     * @param valid    credential validity.
     * @return if successful insert, return true.
     */
    public boolean addToList(String alias,  String datfmt,  int datnum, boolean valid) {
        trace("alias " + alias + ": " + datfmt + ":" + datnum + ":" + valid);
        Vector rowData = new Vector(2);
        rowData.addElement(alias);
        String color = "b";
        int range;
        // guardo il range di preavviso per la scadenza
        range = parent.parentApplet.expirDays();
        // With a warning range of 30 days, a valid certificate at 30 days or fewer turns red;
        // invalid ones are always red, and a range of 0 turns off the early warning.
        if (range != 0) { // verifico se il certificato e' prossimo alla scadenza
            if (valid) {
                if (datnum <= range) {
                    color = "r";
                }
            } else {
                color = "r";
            }
        } else {
            if (!valid) {
                color = "r";
            }
        }
        // prefisso del colore (r = rosso, b = nero) seguito dalla data gia' formattata
        rowData.addElement(color + datfmt);
        trace("[addToList] " + alias + " with time: " + datfmt);
        listTableModel.addRow(rowData);
        int row = listTableModel.getRowCount();
        // Selects the first row on every insert, so a selection always exists once any row is
        // present.
        jTableList.setRowSelectionInterval(0,0);
        listTableModel.fireTableRowsInserted(row,row);
        // Reference comparison works because color holds only the literals "b" or "r". Row 5 sets
        // index 4.
        if (color == "r") setExpiring(row - 1, true);
        trace("[addToList]:insert done");
        return true;
    }
    
    /**
     * Get the certificate associated to the selected key in the list.
     * @return the selected certificate.
     */
    private Certificate getSelectedCert() {
        int pos = jTableList.getSelectedRow();
        trace("[getSelectedCert]:pos. " + pos);
        // Uses the selected row as an index into certs; -1 with no selection would throw.
        return certs[pos];
    }
    
    /**
     * Get key position in the keys list (key position is associated to a certificate).
     * @return key position.
     */
    public int getSelectedPos() {
        int pos = jTableList.getSelectedRow();
        trace("[getSelectedPos]:pos. " + pos);
        return pos;
    }
    
    /**
     * Get validity of the selected key (key is associated to a certificate).
     * @return return "true" if key in list position is valid.
     */
    public boolean getSelectedValid() {
        int pos = jTableList.getSelectedRow();
        trace("[getSelectedValid]:pos. " + pos);
        return valids[pos];
    }
    
    /**
     * Get "chiave in scadenza" for a selected and valid key (key is associated to a certificate).
     * @return return "true" if key in list position is indeed "chiave in scadenza".
     */
    public boolean getSelectedExpiring() {
        int pos = jTableList.getSelectedRow();
        trace("[getSelectedExpiring]:pos. " + pos);
        return expiring[pos];
    }
    
    /**
     * Get remaining days for a selected and valid key (key is associated to a certificate).
     * @return number of remained days before key expiration.
     */
    public int getSelectedRemdd() {
        int pos = jTableList.getSelectedRow();
        trace("[getSelectedRemdd]:pos. " + pos);
        return remdd[pos];
    }
    
    /**
     * Associate a certificate to a key position.
     * @param pos  key position.
     * @param cert certificate that is associated to alias.
     * @param rdd  remaining days before expiration.
     */
    public void setCert(int pos,  Certificate cert,  int rdd, boolean isvalid) {
        // pos must be below creds.length; all three arrays are written together.
        certs[pos] = cert;
        remdd[pos] = rdd;
        valids[pos] = isvalid;
    }
    
    /**
     * Set "chiave in scadenza" for a key.
     * @param pos  key position.
     * @param isexpiring "true" if key is indeed "chiave in scadenza" in alias position.
     */
    public void setExpiring(int pos,  boolean isexpiring) {
        expiring[pos] = isexpiring;
    }
    
    /**
     * Show certificate detail for a selected certificate in list.
     */
    private void detOperation() {
        // A row with no certificate shows nothing and leaves the list where it is.
        Certificate cert = this.getSelectedCert();
        if (cert == null) return;
        parent.setVisible(false);
        trace(cert.toString());
        new ShowCert(parent, ActApplet.dictionary.getString("ShowCert.Title.label"), cert).setVisible(true);
    }
    
    /**
     * Console logger.
     */
    final void trace(String s) {
        SaveOutput.println("[CredList]" + s);
    }
}
