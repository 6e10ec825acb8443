/*
 * Serializable description of one resource: name, alias, author, cover image URL, description,
 * category, popularity, year, area and id, all set by the constructor. Status, newest episode and
 * the hasAni and hasCom flags are filled in afterwards through setters. Until then, status and
 * newestEpisode are null and both flags are false. Every field has a getter except popularity,
 * which is read only through the public field or toString.
 */
package app.comic.model;

import java.io.Serializable;

public class ResourceBean implements Serializable
{
    public String  name;
    public String  alias;
    public String  author;
    public String  imgUrl;
    public String  description;
    public String  category;
    public Integer popularity;
    /**
     * Boxed like the other numeric fields, so it is null if the constructor received null.
     */
    public Integer year;
    public String  area;
    public Integer id;
    /**
     * Null until setStatus is called.
     */
    public Integer status;
    public String  newestEpisode;
    /**
     * hasAni and hasCom both default to false and change only through setHasAni and setHasCom.
     */
    public boolean hasAni;
    public boolean hasCom;

    public ResourceBean(String name, String alias, String author, String imgUrl, String description, String category, Integer popularity, Integer year, String area, Integer id)
    {
        this.name = name;
        this.alias = alias;
        this.author = author;
        this.imgUrl = imgUrl;
        this.description = description;
        this.category = category;
        this.popularity = popularity;
        this.year = year;
        this.area = area;
        this.id = id;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public void setHasCom(boolean hasCom)
    {
        this.hasCom = hasCom;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getCategory()
    {
        return category;
    }

    public String getDescription()
    {
        return description;
    }

    public Integer getId()
    {
        return id;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getNewestEpisode()
    {
        return newestEpisode;
    }

    public Integer getStatus()
    {
        return status;
    }

    public Integer getYear()
    {
        return year;
    }

    public boolean isHasAni()
    {
        return hasAni;
    }

    public boolean isHasCom()
    {
        return hasCom;
    }

    public void setNewestEpisode(String newestEpisode)
    {
        this.newestEpisode = newestEpisode;
    }

    public String getArea()
    {
        return area;
    }

    public void setHasAni(boolean hasAni)
    {
        this.hasAni = hasAni;
    }

    public String getAlias()
    {
        return alias;
    }

    @Override
    public String toString()
    {
        // Prints all fourteen fields, including popularity, which has no getter.
        return "ResourceBean{" +
                "Name='" + name + '\'' +
                ", Alias='" + alias + '\'' +
                ", Author='" + author + '\'' +
                ", ImgUrl='" + imgUrl + '\'' +
                ", Description='" + description + '\'' +
                ", Category='" + category + '\'' +
                ", Popularity=" + popularity +
                ", Year=" + year +
                ", Area='" + area + '\'' +
                ", Id=" + id +
                ", Status=" + status +
                ", NewestEpisode='" + newestEpisode + '\'' +
                ", hasAni=" + hasAni +
                ", hasCom=" + hasCom +
                '}';
    }
}
