/*
 * Serializable record of a top-level comment: author name, avatar URL, territory, content, time, a
 * vTime value, reply count, heat, VIP flag and its list of SubComment replies. The constructor
 * sets all of these. userId and the heated flag are set only afterwards, through their setters.
 */
package app.comic.model;

import java.io.Serializable;
import java.util.List;

public class MainComment implements Serializable
{
    public Integer               id;
    public String                userName;
    public String                imgUrl;
    public String                territoriality;
    public String                content;
    public String                time;
    public Integer               vTime;
    /**
     * This is the reply count given to the constructor. It is stored apart from subComments, and
     * setSubComments does not update it.
     */
    public Integer               subCommentLength;
    public Integer               heat;
    public boolean               vip;
    /**
     * Defaults to false and is separate from the heat count; setHeated changes only this flag.
     */
    public boolean               heated;
    /**
     * Null until setUserId is called, because the constructor does not take it.
     */
    public Integer               userId;
    public List<SubComment> subComments;

    public MainComment(Integer id, String userName, String imgUrl, String territoriality, String content, String time, Integer vtime, Integer subCommentLength, Integer heat, boolean vip, List<SubComment> subComments)
    {
        this.id = id;
        this.userName = userName;
        this.imgUrl = imgUrl;
        this.territoriality = territoriality;
        this.content = content;
        this.time = time;
        vTime = vtime;
        this.subCommentLength = subCommentLength;
        this.heat = heat;
        this.vip = vip;
        this.subComments = subComments;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public Integer getHeat()
    {
        return heat;
    }

    public Integer getId()
    {
        return id;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public Integer getSubCommentLength()
    {
        return subCommentLength;
    }

    public String getTerritoriality()
    {
        return territoriality;
    }

    public String getTime()
    {
        return time;
    }

    public Integer getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public Integer getVTime()
    {
        return vTime;
    }

    public boolean isHeated()
    {
        return heated;
    }

    public boolean isVip()
    {
        return vip;
    }

    @Override
    public String toString()
    {
        // Prints every field. The reply list goes through List.toString, which calls
        // SubComment.toString on each element.
        return "MainComment{" +
                "Id=" + id +
                ", UserName='" + userName + '\'' +
                ", ImgUrl='" + imgUrl + '\'' +
                ", Territoriality='" + territoriality + '\'' +
                ", Content='" + content + '\'' +
                ", Time='" + time + '\'' +
                ", VTime=" + vTime +
                ", SubCommentLength=" + subCommentLength +
                ", Heat=" + heat +
                ", isVip=" + vip +
                ", isHeat=" + heated +
                ", UserId=" + userId +
                ", subCommentList=" + subComments +
                '}';
    }

    public void setHeated(boolean heated)
    {
        this.heated = heated;
    }

    public void setSubComments(List<SubComment> subComments)
    {
        this.subComments = subComments;
    }

    public String getContent()
    {
        return content;
    }
}
