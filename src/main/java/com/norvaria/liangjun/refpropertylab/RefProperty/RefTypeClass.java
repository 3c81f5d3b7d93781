/*
 * Describes one refrigerant choice and builds the fixed default list of four, taken in order from
 * two parallel static arrays.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

import java.util.ArrayList;

public class RefTypeClass {

    // 属性
    public String name;
    public String desc;
    /**
     * Order matters: spinner positions index this list, and RefPropertyClass maps them to the same
     * codes.
     */
    private static String[] nameArray = new String[] {"R22","R134A","R404A","R410A"};
    private static String[] introductionArray = new String[] {"R22","R134A","R404A","R410A"};

    // 构造函数
    public RefTypeClass(){
        this.name = "";
        this.desc = "";
    }

    // 构造函数
    public RefTypeClass(String name, String desc){
        this.name = name;
        this.desc = desc;
    }

    // 生成默认名字列表
    public static ArrayList<RefTypeClass> getDefaultList(){
        ArrayList<RefTypeClass> defaultArray = new ArrayList<RefTypeClass>();
        for(int i = 0;i < nameArray.length;i++){
            // Both arrays are indexed by the same i, so introductionArray must be at least as long
            // as nameArray.
            defaultArray.add(new RefTypeClass(nameArray[i], introductionArray[i]));
        }
        return defaultArray;
    }

}
