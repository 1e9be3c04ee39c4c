/*
 * Category with a code, two timestamps and a name held per locale in an LString. The name field is
 * kept out of JSON; instead three annotated getter and setter pairs expose the en-US, zh-CN and
 * zh-TW values as name_en_us, name_zh_cn and name_zh_tw, so fastjson reads and writes one flat key
 * per locale.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class Category {
    public String code;

    @JSONField(serialize = false)
    LString name = new LString();

    public long timestamp;
    public long publishTimestamp;

    public Category() {
        // Starts at -1 instead of the default 0, so an unset publish time reads as -1.
        publishTimestamp = -1;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName(String locale) {
        return name.getValue(locale);
    }

    public String getName() {
        return name.getValue();
    }

    public LString getNameL() {
        return name;
    }

    public void setName(String name, String locale) {
        this.name.setValue(name, locale);
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    /**
     * Each JSON key reads and writes the LString slot for one fixed locale tag; for example
     * name_zh_cn maps to "zh-CN".
     */
    @JSONField(name="name_en_us")
    public String getName_en_us() { return name.getValue("en-US"); }

    @JSONField(name="name_en_us")
    public void setName_en_us(String value) {name.setValue(value, "en-US");}

    @JSONField(name="name_zh_cn")
    public String getName_zh_cn() {return name.getValue("zh-CN");}

    @JSONField(name="name_zh_cn")
    public void setName_zh_cn(String value) {name.setValue(value, "zh-CN");}

    @JSONField(name="name_zh_tw")
    public String getName_zh_tw() {return name.getValue("zh-TW");}

    @JSONField(name="name_zh_tw")
    public void setName_zh_tw(String value) {name.setValue(value, "zh-TW");}

    /**
     * The name is printed through LString's own toString.
     */
    @Override
    public String toString() {
        return "Category{" +
                "code='" + code + '\'' +
                ", name=" + name +
                ", timestamp=" + timestamp +
                ", publishTimestamp=" + publishTimestamp +
                '}';
    }
}
