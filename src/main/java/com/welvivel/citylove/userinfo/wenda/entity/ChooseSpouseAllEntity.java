/*
 * Carries, besides what BaseEntity holds, an int is_qa and a list of ChooseSpouseEntity items,
 * exposed through plain getters and setters that do no checking or copying.
 */
package com.welvivel.citylove.userinfo.wenda.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class ChooseSpouseAllEntity extends BaseEntity
{
    private int is_qa;
    private ArrayList<ChooseSpouseEntity> list;

    public int getIs_qa()
    {
        return is_qa;
    }

    public void setIs_qa(int is_qa)
    {
        this.is_qa = is_qa;
    }

    public ArrayList<ChooseSpouseEntity> getList()
    {
        return list;
    }

    public void setList(ArrayList<ChooseSpouseEntity> list)
    {
        this.list = list;
    }
}
