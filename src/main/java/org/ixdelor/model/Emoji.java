/*
 * Holds five pairs of name and archive id numbered 1 to 5, plus co_emojis. getNo_emoji picks the
 * name whose number equals a va_puntaj value, so a score from 1 to 5 maps to one of the five
 * names.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Emoji implements Serializable
{
    private Integer co_emojis;
    /**
     * The slot numbers 1 to 5 in these field names are the same numbers getNo_emoji switches on;
     * the id_archiv_N fields are reached only through their own accessors.
     */
    private String no_emojis_1;
    private Integer id_archiv_1;
    private String no_emojis_2;
    private Integer id_archiv_2;
    private String no_emojis_3;
    private Integer id_archiv_3;
    private String no_emojis_4;
    private Integer id_archiv_4;
    private String no_emojis_5;
    private Integer id_archiv_5;

    public Integer getCo_emojis() {
        return co_emojis;
    }

    public void setCo_emojis(Integer co_emojis) {
        this.co_emojis = co_emojis;
    }

    public String getNo_emojis_1() {
        return no_emojis_1;
    }

    public void setNo_emojis_1(String no_emojis_1) {
        this.no_emojis_1 = no_emojis_1;
    }

    public Integer getId_archiv_1() {
        return id_archiv_1;
    }

    public void setId_archiv_1(Integer id_archiv_1) {
        this.id_archiv_1 = id_archiv_1;
    }

    public String getNo_emojis_2() {
        return no_emojis_2;
    }

    public void setNo_emojis_2(String no_emojis_2) {
        this.no_emojis_2 = no_emojis_2;
    }

    public Integer getId_archiv_2() {
        return id_archiv_2;
    }

    public void setId_archiv_2(Integer id_archiv_2) {
        this.id_archiv_2 = id_archiv_2;
    }

    public String getNo_emojis_3() {
        return no_emojis_3;
    }

    public void setNo_emojis_3(String no_emojis_3) {
        this.no_emojis_3 = no_emojis_3;
    }

    public Integer getId_archiv_3() {
        return id_archiv_3;
    }

    public void setId_archiv_3(Integer id_archiv_3) {
        this.id_archiv_3 = id_archiv_3;
    }

    public String getNo_emojis_4() {
        return no_emojis_4;
    }

    public void setNo_emojis_4(String no_emojis_4) {
        this.no_emojis_4 = no_emojis_4;
    }

    public Integer getId_archiv_4() {
        return id_archiv_4;
    }

    public void setId_archiv_4(Integer id_archiv_4) {
        this.id_archiv_4 = id_archiv_4;
    }

    public String getNo_emojis_5() {
        return no_emojis_5;
    }

    public void setNo_emojis_5(String no_emojis_5) {
        this.no_emojis_5 = no_emojis_5;
    }

    public Integer getId_archiv_5() {
        return id_archiv_5;
    }

    public void setId_archiv_5(Integer id_archiv_5) {
        this.id_archiv_5 = id_archiv_5;
    }

    /**
     * Returns no_emojis_N for a va_puntaj N from 1 to 5, e.g. 4 gives no_emojis_4. Any other
     * value, such as 0 or 6, matches no case and returns null, and so does a slot whose name is
     * unset.
     */
    public String getNo_emoji (int va_puntaj)
    {
        String no_emoji = null;
        switch (va_puntaj)
        {
            // Each case ends with break; without it, the next slot's name would overwrite this
            // one.
            case 1:
                no_emoji = this.no_emojis_1;
                break;
            case 2:
                no_emoji = this.no_emojis_2;
                break;
            case 3:
                no_emoji = this.no_emojis_3;
                break;
            case 4:
                no_emoji = this.no_emojis_4;
                break;
            case 5:
                no_emoji = this.no_emojis_5;
                break;
        }
        return no_emoji;
    }
}
