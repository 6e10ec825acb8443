/*
 * Serializable entry holding a name, an episode number, a URL, the id and name of the item it
 * belongs to, and an Integer type. All six fields come from the constructor, and none has a
 * setter. url and belongName have no getters and are reached through the public fields or
 * toString.
 */
package app.comic.model;

import java.io.Serializable;

public class ResourceContent implements Serializable
{
    public String  name;
    public Integer episode;
    public String  url;
    public Integer belongId;
    public String  belongName;
    public Integer type;

    public ResourceContent(String name, Integer episode, String url, Integer belongId, String belongName, Integer type)
    {
        this.name = name;
        this.episode = episode;
        this.url = url;
        this.belongId = belongId;
        this.belongName = belongName;
        this.type = type;
    }

    public Integer getBelongId()
    {
        return belongId;
    }

    public Integer getEpisode()
    {
        return episode;
    }

    public String getName()
    {
        return name;
    }

    public Integer getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "ResourceContentBean{" +
                "Name='" + name + '\'' +
                ", Episode=" + episode +
                ", Url='" + url + '\'' +
                ", BelongId=" + belongId +
                ", BelongName='" + belongName + '\'' +
                ", Type=" + type +
                '}';
    }
}
