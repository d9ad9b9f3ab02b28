package mut.edp;

public class CommonData {
    /// <summary>
    ///通用数据
    /// </summary>
    public String Name;
    public String Url;
}
