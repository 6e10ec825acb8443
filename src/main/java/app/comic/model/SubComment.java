/*
 * Serializable record of one comment row as CommentAdapter displays it. Every field is set once by
 * the constructor and read through getters.
 */
package app.comic.model;

import java.io.Serializable;

public class SubComment implements Serializable
{
    public Integer id;
    /**
     * CommentAdapter treats 0 as a plain comment and any other value as a reply. For a reply,
     * addition is shown as the addressed name before the content.
     */
    public Integer type;
    /**
     * CommentAdapter passes this value to LevelHelper.getLevel to pick the level badge.
     */
    public Integer vTime;
    public String  addition;
    /**
     * In plain comments, the literal word ReturnLine marks a line break, which CommentAdapter
     * turns into a newline.
     */
    public String  content;
    public String  territoriality;
    /**
     * CommentAdapter skips the avatar download when this holds the text "null".
     */
    public String  imgUrl;
    public String  time;
    public String  userName;
    public boolean vip;

    public SubComment(Integer subId, Integer subType, Integer subVTime, String subAddition, String subContent, String subTerritoriality, String subImgUrl, String subTime, String subUserName, boolean isSubVip)
    {
        id = subId;
        type = subType;
        vTime = subVTime;
        addition = subAddition;
        content = subContent;
        territoriality = subTerritoriality;
        imgUrl = subImgUrl;
        time = subTime;
        userName = subUserName;
        vip = isSubVip;
    }

    public String getAddition()
    {
        return addition;
    }

    public String getContent()
    {
        return content;
    }

    public Integer getId()
    {
        return id;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public String getTerritoriality()
    {
        return territoriality;
    }

    public String getTime()
    {
        return time;
    }

    public Integer getType()
    {
        return type;
    }

    public String getUserName()
    {
        return userName;
    }

    public Integer getVTime()
    {
        return vTime;
    }

    public boolean isVip()
    {
        return vip;
    }

    @Override
    public String toString()
    {
        return "SubComment{" +
                "SubId=" + id +
                ", SubType=" + type +
                ", SubVTime=" + vTime +
                ", SubAddition='" + addition + '\'' +
                ", SubContent='" + content + '\'' +
                ", SubTerritoriality='" + territoriality + '\'' +
                ", SubImgUrl='" + imgUrl + '\'' +
                ", SubTime='" + time + '\'' +
                ", SubUserName='" + userName + '\'' +
                ", isSubVip=" + vip +
                '}';
    }
}
