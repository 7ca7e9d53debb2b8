/*
 * Maps the numeric sport mode of each record to the Chinese sport name that loadSportsFromDb sends
 * to Dart as sportMode; codes 1 through 25 each have their own name.
 */
package app.plugin;

public class SportModeNames {

    /**
     * 根据运动模式获取运动名称
     */
    public static String getSportName(int sportMode) {
        switch (sportMode) {
            case 1: return "户外跑"; // 运动模式（1:户外跑；2:骑行；3:跳绳；4:游泳；5:羽毛球；6:乒乓球；7:网球；8:登山；9:健走；10:篮球；11:足球；12:棒球；13:排球；14:板球；15:橄榄球；16:曲棍球；17:跳舞；18:动感单车；19:瑜伽；20:仰卧起坐；21:室内跑; 22体操；23划船；24开合跳；25自由训练；其他为无运动）
            case 2: return "骑行";
            case 3: return "跳绳";
            case 4: return "游泳";
            case 5: return "羽毛球";
            case 6: return "乒乓球";
            case 7: return "网球";
            case 8: return "登山";
            case 9: return "健走";
            case 10: return "篮球";
            case 11: return "足球";
            case 12: return "棒球";
            case 13: return "排球";
            case 14: return "板球";
            case 15: return "橄榄球";
            case 16: return "曲棍球";
            case 17: return "跳舞";
            case 18: return "动感单车";
            case 19: return "瑜伽";
            case 20: return "仰卧起坐";
            case 21: return "室内跑";
            case 22: return "体操";
            case 23: return "划船";
            case 24: return "开合跳";
            case 25: return "自由训练";
            // Any code outside 1 to 25, including 0 and negatives, gets the no-sport name instead
            // of an error.
            default:
                return "无运动";
        }
    }

}
