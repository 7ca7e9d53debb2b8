// Stand-in for the QN scale SDK's body-composition result. The vendor's algorithms are not here;
// the metrics come from the weight W (kg), the resistance R (ohm) and the user's height H (cm),
// sex s (1 male, 0 female) and age, each rounded to one decimal, with these types:
//   1 weight W;  2 BMI = W / (H/100)^2;
//   3 body fat % = (W - FFM) / W * 100 with FFM = 0.518 H^2/R + 0.231 W + 4.229 s - 4.104
//     (Kyle et al. 2001, without the reactance term); without R, 1.2 BMI + 0.23 age - 10.8 s - 5.4
//     (Deurenberg et al. 1991); kept within 5..75;
//   7 muscle % = SMM / W * 100 with the skeletal muscle mass SMM (kg) = 0.401 H^2/R + 3.825 s
//     - 0.071 age + 5.102 (Janssen et al. 2000); only with R.
// Without a user only the weight. Obfuscated accessors: b() items, c() measure time, d() weight.
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import base.ble.common.utils.DateUtils;

public class QNScaleData {
    private final List<QNScaleItemData> items = new ArrayList<>();
    private Date measureTime;
    private double weight;

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    public void initData(QNBleDevice device, BleScaleData data, QNUser user) {
        items.clear();
        weight = data.getWeight();
        measureTime = data.getMeasureTime();
        items.add(new QNScaleItemData("weight", 1, round1(weight)));
        if (user == null || weight <= 0) {
            return;
        }
        double h = user.getHeight();
        int sex = "male".equals(user.getGender()) ? 1 : 0;
        double bmi = weight / (h / 100 * h / 100);
        double r = data.getResistance();
        double fat = r > 0 ? (weight - (0.518 * h * h / r + 0.231 * weight + 4.229 * sex - 4.104)) / weight * 100
                : 1.2 * bmi + 0.23 * DateUtils.getAge(user.getBirthday()) - 10.8 * sex - 5.4;
        fat = round1(Math.max(5, Math.min(75, fat)));
        items.add(new QNScaleItemData("BMI", 2, round1(bmi)));
        items.add(new QNScaleItemData("bodyfat", 3, fat));
        if (r > 0) {
            double muscle = 0.401 * h * h / r + 3.825 * sex - 0.071 * DateUtils.getAge(user.getBirthday()) + 5.102;
            items.add(new QNScaleItemData("muscle", 7, round1(muscle / weight * 100)));
        }
    }

    public List<QNScaleItemData> b() {
        return items;
    }

    public Date c() {
        return measureTime;
    }

    public double d() {
        return weight;
    }
}
