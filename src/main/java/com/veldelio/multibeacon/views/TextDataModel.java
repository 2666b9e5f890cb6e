/*
 * Holds a display text, the data tied to that text, and an integer type, all set once in the
 * constructor and exposed through getters. toString prints all three fields.
 */
package com.veldelio.multibeacon.views;

/**
 * Description: 文字及其对应数据
 */
public class TextDataModel {
    //显示的文字
    private String text ;
    //text对应的数据
    private String data ;
    //类型
    private int type ;

    public TextDataModel(String text, String data, int type) {
        this.text = text;
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }


    @Override
    public String toString() {
        return "DataModel{" +
                "text='" + text + '\'' +
                ", data='" + data + '\'' +
                ", type=" + type +
                '}';
    }
}
