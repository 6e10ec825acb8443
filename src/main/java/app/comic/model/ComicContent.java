/*
 * Serializable entry holding a name, an episode number, a URL, and the id and name of the item it
 * belongs to, all set by the constructor. Only name, episode and belongId have getters; url and
 * belongName are read through the public fields or toString.
 */
package app.comic.model;

import java.io.Serializable;

public class ComicContent implements Serializable
{
    public String name;
    public Integer    episode;
    public String url;
    public Integer    belongId;
    public String     belongName;

    public ComicContent(String name, Integer episode, String url, Integer belongId, String belongName)
    {
        this.name = name;
        this.episode = episode;
        this.url = url;
        this.belongId = belongId;
        this.belongName = belongName;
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

    @Override
    public String toString()
    {
        return "ComicContentBean{" +
                "Name='" + name + '\'' +
                ", Episode=" + episode +
                ", Url='" + url + '\'' +
                ", BelongId=" + belongId +
                ", BelongName='" + belongName + '\'' +
                '}';
    }
}
