/*
 * Holds one parsed server result (a property name, its value text and its unit), which
 * RefOutputAdapter shows as one row.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

public class RefOutput {
    public String outputName;
    public String outputValue;
    public String outputUnit;

    // 构造函数
    public RefOutput(String outputName, String outputValue, String outputUnit) {
        this.outputName = outputName;
        this.outputValue = outputValue;
        this.outputUnit = outputUnit;
    }
}
