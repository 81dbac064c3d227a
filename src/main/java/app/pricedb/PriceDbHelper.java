/*
 * Creates and migrates the local SQLite database pricesql.db. It holds three quote tables, a
 * search-history table and resulttab, a table of result messages keyed by code with three text
 * columns. SQLiteOpenHelper calls onCreate for a new file: it builds every table at schema version
 * 10 and seeds resulttab from resultMessages. For an older file it calls onUpgrade, which runs the
 * version steps from the stored version upward. resultMessages is the state both paths share,
 * since onCreate inserts all its rows and upgrade step 7 inserts them again. Each path opens its
 * own transaction and commits it when it finishes normally.
 */
package app.pricedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrarel.androidtrade.util.FlavorUtils;

public class PriceDbHelper extends SQLiteOpenHelper {

    /**
     * Each row is {reson_id, reson_en, reson_ch, reson_hk}, in that order, as the insert loops
     * bind it. Index 0 becomes the primary key, so ids must stay unique; a repeated id makes its
     * insert throw, and no later row is stored. New rows reach fresh installs and upgrades that
     * pass through case 7. Upgrades starting at case 8 or 9 insert only messagenew, so they don't
     * get new rows added here.
     */
    String[][] resultMessages = new String[][]{
    		// default : message
    		{"100", "SUCCESSFULLY SET", "设置成功", "設置成功"},
    		{"其它","Sorry!Input price error,please modify and try again.","对不起！输入价格错误，请修改后重新尝试。","對不起！輸入價格錯誤，請修改後重新嘗試。"},

    		// error code: message
		    {"1302", "", "组合挂单的客户账号为空，或者该客户状态未开启 CODE 302", "組合挂單的客戶賬號爲空，或者該客戶狀態未開啓 CODE 302"},
		    {"1303", "","组合挂单的指令价(止损或获利)小于0 CODE 303","組合挂單的指令價(止損或獲利)小于0 CODE 303"},
		    {"1304", "", "组合挂单的BuySell不为1或者2 CODE 304","組合挂單的BuySell不爲1或者2 CODE 304"},
		    {"1305", "", "组合挂单的产品不在该客户所在的客户分组中 CODE 305","組合挂單的産品不在該客戶所在的客戶分組中 CODE 305"},
		    {"1306", "", "组合挂单的数额（止损或获利）不是最小交易数额的倍数 CODE 306","組合挂單的數額（止損或獲利）不是最小交易數額的倍數 CODE 306"},
		    {"1307", "", "组合挂单的手数（止损或获利）不是最小交易手数的倍数 CODE 307","組合挂單的手數（止損或獲利）不是最小交易手數的倍數 CODE 307"},
		    {"1308", "", "组合挂单的手数（止损或获利）与数额（止损或获利）不配对 CODE 308","組合挂單的手數（止損或獲利）與數額（止損或獲利）不配對 CODE 308"},
		    {"1309", "", "操作者为空 CODE 309","操作者爲空 CODE 309"},
		    {"1310", "", "组合挂单的有效期不正确（并非1，2，3三者其中之一） CODE 310","組合挂單的有效期不正確（並非1，2，3三者其中之一） CODE 310"},
		    {"1311", "","组合挂单的指定平仓单号为空 CODE 311", "組合挂單的指定平倉單號爲空 CODE 311"},
		    {"1312","", "组合挂单的OrderType（止损或获利）不正确(并非1，3两者之一) CODE 312", "組合挂單的OrderType（止損或獲利）不正確(並非1，3兩者之一) CODE 312"},
		    {"1313", "","组合挂单的指定平仓单不存在 CODE 313", "組合挂單的指定平倉單不存在 CODE 313"},
		    {"1314", "","组合挂单的价格（止损或获利）不在规定范围内 CODE 314", "組合挂單的價格（止損或獲利）不在規定範圍內 CODE 314"},
		    {"1315", "","组合挂单指令价（止损或获利）单产品单客户范围内的手数超出限制 CODE 315", "組合挂單指令價（止損或獲利）單産品單客戶範圍內的手數超出限制 CODE 315"},
		    {"1318", "","修改的组合单号不为空，但是查询不到对应的组合挂单 CODE 318", "修改的組合單號不爲空，但是查詢不到對應的組合挂單 CODE 318"},
		    {"1319", "", "组合挂单的手数(止损和获利)同时小于等于0 CODE 319", "組合挂單的手數(止損和獲利)同時小于等于0 CODE 319"},
		    {"1320", "","该组合挂单的手数（止损或获利中最大一边）加上该指定平仓单的所有组合挂单最大手数总和超过指定平仓单的剩余手数 CODE 320", "該組合挂單的手數（止損或獲利中最大一邊）加上該指定平倉單的所有組合挂單最大手數總和超過指定平倉單的剩余手數 CODE 320"},
		    {"1321", "","该产品已被停用 CODE 321", "該産品已被停用 CODE 321"},
		    {"1322", "", "该产品不在该客户分组下的该组别能显示的产品中 CODE 322", "該産品不在該客戶分組下的該組別能顯示的産品中 CODE 322"},
		    {"1323", "", "组合挂单的手数（止损或获利）超过了最大交易手数 CODE 323", "組合挂單的手數（止損或獲利）超過了最大交易手數 CODE 323"},
		    {"1324", "", "组合挂单指令价（止损或获利）单产品所有客户范围内的手数超出限制 CODE 324", "組合挂單指令價（止損或獲利）單産品所有客戶範圍內的手數超出限制 CODE 324"},
		    {"1325", "", "该产品禁止客户直接下组合挂单 CODE 325", "該産品禁止客戶直接下組合挂單 CODE 325"},

		    {"2317", "Sorry!UsableMargin is not enough. CODE 317", "对不起！保证金不足。 CODE 317", "對不起！保證金不足。 CODE 317"},
		    {"2306", "Sorry!Input Lot/Amount error,please modify and try again. CODE 306", "对不起！输入手数/数额错误，请修改后重新尝试。 CODE 306", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 306"},
		    {"2307", "Sorry!Input Lot/Amount error,please modify and try again. CODE 307", "对不起！输入手数/数额错误，请修改后重新尝试。 CODE 307", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 307"},
		    {"2308", "Sorry!Input Lot/Amount error,please modify and try again. CODE 308", "对不起！输入手数/数额错误，请修改后重新尝试。 CODE 308", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 308"},
		    {"2315", "Target price had exceed the trading lots limit, please change your price or contact dealing room. CODE 315", "价格超出交易手数限制，请修改价格或联系盘房下单。 CODE 315", "價格超出交易手數限制，請修改價格或聯系盤房下單。 CODE 315"},
		    {"2324", "Target price had exceed the trading lots limit, please change your price or contact dealing room. CODE 324", "价格超出交易手数限制，请修改价格或联系盘房下单。 CODE 324", "價格超出交易手數限制，請修改價格或聯系盤房下單。 CODE 324"},
		    {"2319", "Sorry!Input Lot/Amount error,please modify and try again. CODE 319", "对不起！输入手数/数额错误，请修改后重新尝试. CODE 319", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 319"},
		    {"2320", "Sorry!Input Lot/Amount error,please modify and try again. CODE 320", "对不起！输入手数/数额错误，请修改后重新尝试. CODE 320", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 320"},
		    {"2321", "Sorry!The product has to stop trading. CODE 321", "对不起！产品已停止交易。 CODE 321", "對不起！産品已停止交易。 CODE 321"},
		    {"2325", "The product is prohibited from direct  transactions. CODE 325", "该产品禁止客户直接交易。 CODE 325", "該産品禁止客戶直接交易。 CODE 325"},

		    {"3300", "", "检查该客户是否有做Stop限价单的权限 CODE 300", "檢查該客戶是否有做Stop限價單的權限 CODE 300"},
		    {"3301", "", "检查限价单单号是否不为空、是否重复、是否16位数字 CODE 301", "檢查限價單單號是否不爲空、是否重複、是否16位數字 CODE 301"},
		    {"3302", "", "检查账号是否存在并激活 CODE 302", "檢查賬號是否存在並激活 CODE 302"},
		    {"3303", "", "检查下单指令价是否大于0 CODE 303", "檢查下單指令價是否大于0 CODE 303"},
		    {"3304", "", "检查buysell是否1或2 CODE 304", "檢查buysell是否1或2 CODE 304"},
		    {"3305", "", "检查交易产品是否在该客户的客户组内 CODE 305", "檢查交易産品是否在該客戶的客戶組內 CODE 305"},
		    {"3306", "", "检查数额是否大于0 CODE 306", "檢查數額是否大于0 CODE 306"},
		    {"3307", "",  "检查数额是否大于0 CODE 307", "檢查數額是否大于0 CODE 307"},
		    {"3308", "", "检查手数和数额是否一致 CODE 308", "檢查手數和數額是否一致 CODE 308"},
		    {"3309", "", "检查输入者是否为空 CODE 309", "檢查輸入者是否爲空 CODE 309"},
		    {"3310", "", "检查有效期是否为（1、2、3）其中一个 CODE 310", "檢查有效期是否爲（1、2、3）其中一個 CODE 310"},
		    {"3311", "", "检查stopLimit类型是否为（0、1）其中一个 CODE 311", "檢查stopLimit類型是否爲（0、1）其中一個 CODE 311"},
		    {"3312", "", "检查止损价是否大于等于0 CODE 312", "檢查止損價是否大于等于0 CODE 312"},
		    {"3313", "", "检查止盈价是否大于等于0 CODE 313", "檢查止盈價是否大于等于0 CODE 313"},

		    {"3314", "", "新增限价单检查最大单笔交易手数、产品最大交易手数以及分组总最大交易手数 CODE 314", "新增限價單檢查最大單筆交易手數、産品最大交易手數以及分組總最大交易手數 CODE 314"},

		    {"3315", "", "检查指令价范围内的手数[单产品单客户] CODE 315", "檢查指令價範圍內的手數[單産品單客戶] CODE 315"},
		    {"3316", "", "检查指令价是否合适 CODE 316", "檢查指令價是否合適 CODE 316"},
		    {"3317", "", "检查止损获利单对应的未平仓单是否存在 CODE 317", "檢查止損獲利單對應的未平倉單是否存在 CODE 317"},
		    {"3318", "", "检查新单限价单的产品是否可以交易 CODE 318", "檢查新單限價單的産品是否可以交易 CODE 318"},
		    {"3319", "", "检查新单限价单的保证金 CODE 319", "檢查新單限價單的保證金 CODE 319"},
		    {"3320", "", "检查止损价是否在允许范围内 CODE 320", "檢查止損價是否在允許範圍內 CODE 320"},
		    {"3321", "", "检查止盈价是否在允许范围内 CODE 321", "檢查止損價是否在允許範圍內 CODE 321"},
		    {"3322", "", "检查客户新单时间间隔 CODE 322", "檢查客戶新單時間間隔 CODE 322"},
		    {"3323", "", "检查指令价范围内的手数[单产品] CODE 323", "檢查指令價範圍內的手數[單産品] CODE 323"},
		    {"3324", "", "检查客户做单产品是否通过交易 CODE 324", "檢查客戶做單産品是否通過交易 CODE 324"},
		    {"3325", "", "检查客户设定表的SuspendTrade=1,则禁止客户做新限价单 CODE 325", "檢查客戶設定表的SuspendTrade=1,則禁止客戶做新限價單 CODE 325"},

	    	{"4319", "Sorry!UsableMargin is not enough. CODE 319", "对不起！保证金不足。 CODE 319", "對不起！保證金不足。 CODE 319"},
	    	{"4307", "Sorry!Input Lot/Amount error,please modify and try again. CODE 307", "对不起！输入手数/数额错误，请修改后重新尝试。 CODE 307", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 307"},
	    	{"4308", "Sorry!Input Lot/Amount error,please modify and try again. CODE 308", "对不起！输入手数/数额错误，请修改后重新尝试。 CODE 308", "對不起！輸入手數/數額錯誤，請修改後重新嘗試。 CODE 308"},
	    	{"4318", "Sorry!The product has to stop trading. CODE 318", "对不起！产品已停止交易。 CODE 318", "對不起！産品已停止交易。 CODE 318"},
	    	{"4315", "Target price had exceed the trading lots limit, please change your price or contact dealing room. CODE 315", "价格超出交易手数限制，请修改价格或联系盘房下单。 CODE 315", "價格超出交易手數限制，請修改價格或聯系盤房下單。 CODE 315"},
	    	{"4323", "Target price had exceed the trading lots limit, please change your price or contact dealing room. CODE 323", "价格超出交易手数限制，请修改价格或联系盘房下单。 CODE 323", "價格超出交易手數限制，請修改價格或聯系盤房下單。 CODE 323"},
	    	{"4324", "The product is prohibited from direct  transactions. CODE 324", "该产品禁止客户直接交易。 CODE 324", "該産品禁止客戶直接交易。 CODE 324"},


		   	{"5001", "", "该单已被平仓或该单不存在 CODE 001", "該單已被平倉或該單不存在 CODE 001"},
		   	{"5002", "", "手数/数额设置不合理 CODE 002", "手數/數額設置不合理 CODE 002"},
		   	{"5003", "", "可用保证金不足 CODE 003", "可用保證金不足 CODE 003"},
		   	{"5004", "", "回应超时 CODE 004" , "回應超時 CODE 004"},
    		{"5005", "The product has to stop trading CODE 005", "产品停止交易 CODE 005" , "産品停止交易 CODE 005"},
		   	{"5006", "", "该产品不允许客户直接做单 CODE 006", "該産品不允許客戶直接做單 CODE 006"},
		   	{"5007", "", "手数超出指定范围 CODE 007", "手數超出指定範圍 CODE 007"},

		   	{"5008", "Sorry! Current price has changed, please try again.CODE：008", "对不起！当前价格已改变，请重新尝试。CODE：008", "對不起！當前價格已改變，請重新嘗試。CODE：008"},

		   	{"5110", "Sorry! order has execute,cancelled or not exist Error No：110", "对不起！单已执行、取消或已不存在。错误编号：110", "對不起！單已執行、取消或已不存在。錯誤編號：110"},

		   	{"5113", "Sorry! Lots/Amount set unreasonable, please try again.Error No：113", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：113", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：113"},
		   	{"5114", "Sorry! Lots/Amount set unreasonable, please try again.Error No：114", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：114", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：114"},
		   	{"5115", "Sorry! Lots/Amount set unreasonable, please try again.Error No：115", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：115", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：115"},
		   	{"5116", "Sorry! Lots/Amount set unreasonable, please try again.Error No：116", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：116", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：116"},
		   	{"5117", "Sorry! Lots/Amount set unreasonable, please try again.Error No：117", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：117", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：117"},
		   	{"5118", "Sorry! Lots/Amount set unreasonable, please try again.Error No：118", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：118", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：118"},
		   	{"5134", "Sorry! Lots/Amount set unreasonable, please try again.Error No：134", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：134", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：134"},

		   	{"5129", "Sorry! Usable Margin not enough, please try again.Error No：129", "对不起！可用保证金不足，请重新尝试。错误编号：129", "對不起！可用保證金不足，請重新嘗試。錯誤編號：129"},
    		{"5201", "Response timeout, please try again or directly contact dealing room", "回应超时， 请稍后再试或联系交易室", "回應超時， 請稍後再試或聯系交易室"},
    		{"5130", "Products suspension!", "产品停止交易!", "產品停止交易!"},
    		{"5136", "The product is prohibited from direct  transactions.", "该产品禁止客户直接交易", "該產品禁止客戶直接交易"},
    		{"5140", "The product is prohibited from direct  transactions.", "该产品禁止客户直接交易", "該產品禁止客戶直接交易"},
		   	{"5137", "Lots/Amount exceeds the specified range,please try again.", "对不起！手数/数额超出指定范围，请修改后重新尝试。", "對不起！手數/數額超出指定範圍，請修改後重新嘗試。"},


		   	{"6000", "Delete success", "删除成功", "刪除成功"},
		   	{"6001", "Delete failed", "刪除失败", "刪除失敗"},

		   	{"7001", "Save success", "保存成功", "保存成功"},
		   	{"7000", "Save failed", "保存失败", "保存失敗"}

    };

    /**
     * Raising the version number passed to super makes SQLiteOpenHelper call onUpgrade with the
     * version stored in an existing file. A null factory gives the default cursors.
     */
    public PriceDbHelper(Context context) {
        super(context, "pricesql.db", null, 10);
    }


    /**
     * Runs only when the file has no schema yet, and it builds the final version-10 layout
     * directly, so a fresh install never goes through onUpgrade. Its tables and rows must match
     * what the full upgrade chain produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All five tables and the seed rows commit together when setTransactionSuccessful and
        // endTransaction run at the end. A CREATE that throws leaves this method before the
        // success mark is set.
        db.beginTransaction();
        // No upgrade step alters pricenametab, so its columns are the same at every version.
        db.execSQL("create table pricenametab(pricename varchar(12) primary key," +
                "name_id varchar(5)," +
                "name_ch varchar(12)," +
                "name_hk varchar(12)," +
                "price_mantissa varchar(12)" +
                ");");
        /***********用户选择报价表************/
        db.execSQL("create table pricehandtab(pricename varchar(12) primary key," +
                "name_id varchar(5)," +
                "name_ch varchar(12)," +
                "name_hk varchar(12)," +
                "isselect varchar(2)," +
                "hands varchar(80)," +
                "change varchar(12)," +
                "defaultnum varchar(2)," +
                "ndigit varchar(2)," +
                "limitorder varchar(12)," +
                "ratecontrol varchar(12)," +
                "spread double," +
                "price_mantissa varchar(12)," +
                "level varchar(50)," +
                "leveldata varchar(50)," +
                "chartname varchar(50)," +
                "active varchar(12)," +
                "cgp_is_show varchar(5)" +
                ");");


        // Writes a marker to standard output only; it has no effect on the schema.
        System.out.println("--------创建了报价表-----------");//创建表

        /**************行情表，存放实时报价数据***************/
        db.execSQL("create table pricetable(pricename varchar(12) primary key," +
                "name_id varchar(5)," +
                "name_ch varchar(12)," +
                "name_hk varchar(12)," +
                "isselect varchar(2)," +
                "pricesell varchar(10)," +
                "sellcolor integer," +
                "pricebuy varchar(10)," +
                "buycolor integer," +
                "pricesell_low varchar(10)," +
                "pricebuy_high varchar(10)," +
                "spread double," +
                "sdf varchar(10)," +
                "price_mantissa varchar(10)," +
                "time varchar(30)," +
                "bid_price varchar(10),ask_price varchar(10)," +
                "active varchar(12)," +
                "cgp_is_show varchar(5)" +
                ");");
        /**************下单返回结果表，存放后台返回结果信息*****************/
        db.execSQL("create table resulttab(reson_id varchar(10) primary key," +
                "reson_en varchar(200)," +
                "reson_ch nvarchar(200)," +
                "reson_hk nvarchar(200)" +
                ");");

        /**************搜索历史表*****************/
        db.execSQL("create table searchhistab(search_id varchar(20) primary key" +
                ");");

        // The catch covers only the seeding. If a row fails, later rows are skipped, but the
        // tables and earlier rows still commit because the success mark below still runs.
        try {
            for (int i = 0; i < resultMessages.length; i++) {
                // Values go in as bound arguments, so quotes or punctuation inside a message need
                // no escaping in the SQL text.
                db.execSQL("insert into resulttab(reson_id,reson_en,reson_ch,reson_hk) values (?,?,?,?)",
                        new Object[]{
                                resultMessages[i][0],
                                resultMessages[i][1],
                                resultMessages[i][2],
                                resultMessages[i][3]
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Receives the stored version, which is between 1 and 9 for a helper at version 10. newVersion
     * is never read, so the steps that run depend only on oldVersion and the flavor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every step below runs in this single transaction, which is marked successful only after
        // the switch finishes without throwing.
        db.beginTransaction();
    	// the Difeng flavor maps its old versions 2 and 3 onto later upgrade steps
    	if (FlavorUtils.isDifeng()) {
    		// Traced: a Difeng file at version 3 becomes 9 and a file at version 2 becomes 8, so
    		// both run only the messagenew inserts. A Difeng file at version 1 is left unchanged
    		// and runs the whole chain from case 1 through case 7.
    		if (oldVersion <= 3) {
    			if (oldVersion == 3) {
    				oldVersion = 9;
				} else if (oldVersion == 2) {
					oldVersion = 8;
				}
    		}
    	}

        // Cases fall through on purpose. Starting at the case for oldVersion, every later step
        // runs in order, so a database at version 4 gets steps 4 through 7; case 7 ends the chain
        // because its seeding already holds every row of case 8. A new schema version needs a new
        // case after case 9, and onCreate must end with the same tables and rows the full chain
        // produces.
        switch (oldVersion) {
            // Adds the time column to pricetable, then falls into case 2.
            case 1:
            	// time
                db.execSQL("alter table pricetable add column time varchar(30)");
            case 2:
            	// 提示
            	String[] resulttab01_args = {
            			"SORRY! CURRENT PRICE HAD CHANGED, PLEASE TRY AGAIN. CODE 001",
            			"对不起！当前价格已改变，请重新尝试。CODE 001",
            			"對不起！當前價格已改变，請重新嘗試.CODE 001"
            	};
                // The String[] is passed where execSQL expects Object[], which Java allows because
                // arrays are covariant. Only the row whose id is '1' is changed; if no such row
                // exists, the update changes zero rows and the chain continues.
                db.execSQL("update resulttab set reson_en=?,reson_ch=?,reson_hk=?  where reson_id='1'",resulttab01_args);
            case 3:
                // SQLite rejects ADD COLUMN for a column that already exists, so each column may
                // be added by exactly one case in the chain.
                db.execSQL("alter table pricehandtab add column level varchar(50)");
                db.execSQL("alter table pricehandtab add column leveldata varchar(50)");
            case 4:
                // After this step pricehandtab has the name_ch and name_hk columns that onCreate
                // also declares.
                db.execSQL("alter table pricehandtab add column name_ch varchar(12)");
                db.execSQL("alter table pricehandtab add column name_hk varchar(12)");
            case 5:
                // These rows use c_ ids, which do not occur in resultMessages, so the case 7
                // seeding cannot clash with them on the id column.
                String[][] message = new String[][]{
                        // default : message
                        {"c_0", "SUCCESSFULLY SET", "设置成功", "設置成功"},

                        {"c_1", "SORRY! ORDER HAS EXECUTE, CANCELLED OR NOT EXIST. CODE 301", "对不起！单已执行、取消或已不存在。 CODE 301", "對不起！單已執行、取消或已不存在。 CODE 301"},

                        {"c_2", "SORRY! INPUT PRICE ERROR OR OUT OF RANGE, PLEASE TRY AGAIN. CODE 302", "对不起！输入价格错误或超出范围，请再试一次。 CODE 302", "對不起！輸入價格錯誤或超出範圍，請再試一次。 CODE 302"},

                        {"c_3", "SORRY! PRODUCT SUSPENSION, PLEASE TRY AGAIN OR DIRECTLY CONTACT DEALING ROOM. CODE303", "对不起！当前价格不接受，请再试一次或致电交易室。 CODE 303", "對不起！當前價格不接受，請再試一次或致電交易室。 CODE 303"},

                        {"c_4", "SORRY! ORDER HAS EXECUTE, CANCELLED OR NOT EXIST. CODE 304", "对不起！单已执行、取消或已不存在。 CODE 304", "對不起！單已執行、取消或已不存在。 CODE 304"},

                        {"c_9", "SORRY! PRODUCT SUSPENSION, PLEASE TRY AGAIN OR DIRECTLY CONTACT DEALING ROOM. CODE309", "对不起！当前价格不接受，请再试一次或致电交易室。CODE 309", "對不起！當前價格不接受，請再試一次或致電交易室。 CODE 309"},

                        {"c_10", "SORRY! PRODUCT SUSPENSION, PLEASE TRY AGAIN OR DIRECTLY CONTACT DEALING ROOM. CODE310", "对不起！当前价格不接受，请再试一次或致电交易室。CODE 310", "對不起！當前價格不接受，請再試一次或致電交易室。 CODE 310"},

                        {"c_11", "SORRY! INPUT USER NOT VALID. CODE 311", "对不起！没有执行权限。 CODE 311", "對不起！沒有執行權限。 CODE 311"}
                };
                // The bound of 8 equals the row count of message. Adding a row without raising it
                // skips that row, and removing one makes message[i] throw
                // ArrayIndexOutOfBoundsException. These inserts are outside any try, so a failure
                // here propagates out of onUpgrade.
                for (int i = 0; i < 8; i++) {
                    db.execSQL("insert into resulttab(reson_id,reson_en,reson_ch,reson_hk) values (?,?,?,?)",
                            new Object[]{
                                    message[i][0],
                                    message[i][1],
                                    message[i][2],
                                    message[i][3]
                            });
                }
            // Step 6 creates searchhistab with the same definition as onCreate. Because the CREATE
            // runs only for versions 6 and below, the table does not already exist when it runs.
            case 6:
                db.execSQL("create table searchhistab(search_id varchar(20) primary key" +
                        ");");
            case 7:
            	// These three columns bring pricehandtab up to the column list onCreate uses.
            	db.execSQL("alter table pricehandtab add column chartname varchar(50)");

            	db.execSQL("alter table pricehandtab add column active varchar(12)");
            	db.execSQL("alter table pricehandtab add column cgp_is_show varchar(5)");


                // bid_price and ask_price are added as two separate statements because SQLite's
                // ADD COLUMN takes one column at a time.
                db.execSQL("alter table pricetable add column bid_price varchar(10)");
                db.execSQL("alter table pricetable add column ask_price varchar(10)");

            	db.execSQL("alter table pricetable add column active varchar(12)");
            	db.execSQL("alter table pricetable add column cgp_is_show varchar(5)");

                // This is the same seeding as in onCreate. A failing insert is caught, so the loop
                // stops at that row and the upgrade still commits. These rows include all of
                // case 8's messagenew, so the chain stops here: inserting those ids again would
                // throw.
                try {
                    for (int i = 0; i < resultMessages.length; i++) {
                        db.execSQL("insert into resulttab(reson_id,reson_en,reson_ch,reson_hk) values (?,?,?,?)",
                                new Object[]{
                                        resultMessages[i][0],
                                        resultMessages[i][1],
                                        resultMessages[i][2],
                                        resultMessages[i][3]
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Reached only when the remapped or stored version is 8 or 9, because case 7 ends with
            // break. The array length drives this loop, so rows can be added to messagenew without
            // changing the bound. A repeated id here is not caught and aborts the upgrade with an
            // exception.
            case 8:
            case 9:
                    String[][] messagenew = new String[][]{

                        {"5110", "Sorry! order has execute,cancelled or not exist Error No：110", "对不起！单已执行、取消或已不存在。错误编号：110", "對不起！單已執行、取消或已不存在。錯誤編號：110"},
                        {"5113", "Sorry! Lots/Amount set unreasonable, please try again.Error No：113", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：113", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：113"},
                        {"5114", "Sorry! Lots/Amount set unreasonable, please try again.Error No：114", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：114", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：114"},
                        {"5115", "Sorry! Lots/Amount set unreasonable, please try again.Error No：115", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：115", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：115"},
                        {"5116", "Sorry! Lots/Amount set unreasonable, please try again.Error No：116", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：116", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：116"},
                        {"5117", "Sorry! Lots/Amount set unreasonable, please try again.Error No：117", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：117", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：117"},
                        {"5118", "Sorry! Lots/Amount set unreasonable, please try again.Error No：118", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：118", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：118"},
                        {"5134", "Sorry! Lots/Amount set unreasonable, please try again.Error No：134", "对不起！手数/数额设置不合理，请修改后重新尝试。错误编号：134", "對不起！手數/數額設置不合理，請修改後重新嘗試。錯誤編號：134"},

                        {"5129", "Sorry! Usable Margin not enough, please try again.Error No：129", "对不起！可用保证金不足，请重新尝试。错误编号：129", "對不起！可用保證金不足，請重新嘗試。錯誤編號：129"},
                        {"5201", "Response timeout, please try again or directly contact dealing room", "回应超时， 请稍后再试或联系交易室", "回應超時， 請稍後再試或聯系交易室"},
                        {"5130", "Products suspension!", "产品停止交易!", "產品停止交易!"},
                        {"5136", "The product is prohibited from direct  transactions.", "该产品禁止客户直接交易", "該產品禁止客戶直接交易"},
                        {"5140", "The product is prohibited from direct  transactions.", "该产品禁止客户直接交易", "該產品禁止客戶直接交易"},
                        {"5137", "Lots/Amount exceeds the specified range,please try again.", "对不起！手数/数额超出指定范围，请修改后重新尝试。", "對不起！手數/數額超出指定範圍，請修改後重新嘗試。"},
                    };
                    for (int i = 0; i < messagenew.length; i++) {
                        db.execSQL("insert into resulttab(reson_id,reson_en,reson_ch,reson_hk) values (?,?,?,?)",
                                new Object[]{
                                        messagenew[i][0],
                                        messagenew[i][1],
                                        messagenew[i][2],
                                        messagenew[i][3]
                                });
                    }


            // Any oldVersion outside 1 to 9 runs no step. The transaction is still marked
            // successful and committed with nothing changed.
            default:
                break;
        }
        // Commits everything the chosen steps wrote. endTransaction makes the changes durable only
        // because setTransactionSuccessful was called first.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
