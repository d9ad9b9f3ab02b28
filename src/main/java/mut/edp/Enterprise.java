/*
 * Serializable record of one enterprise: registration details, yes/no attributes and income and
 * revenue lists. It travels between activities as an Intent extra.
 */
package mut.edp;

import java.io.Serializable;
import java.util.List;

public class Enterprise implements Serializable {
    /// <summary>
    ///企业的信息
    /// </summary>
    public String Code;
    public String Address;
    public String Industry;
    /**
     * EnterpriseActivity reads Income and Revenue at indexes 0–2 as the three years before the
     * current one.
     */
    public List<String> Income;
    public boolean Market;
    public String EnterpriceMan;
    public List<String> Revenue;
    public boolean E5050;
    public String RegTime;
    public String LegalCode;
    public String StockCode;
    public boolean Student;
    public String Register;
    public String TradeName;
    public String TradeCode;
    public boolean HighNew;
    public boolean Chamois;
    public boolean Hang;
}
