/*
 * Holds one user's profile, filled from a server JSONObject by the JSON constructor. That
 * constructor copies scalar fields through the Util getters and turns the study center, specialty
 * and city codes into objects through the catalogs of the running App. The source JSONObject is
 * kept in json, and it is the only thing written to a Parcel. CREATOR rebuilds the user by parsing
 * that string again, so values changed through setters survive parceling only if json carries
 * them; the same holds for contadores, which the constructor never fills. isVerified and
 * getPublishPermissionErrorMessage derive answers from the flags, and the remaining methods are
 * plain accessors.
 */
package org.ixdelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.ixdelor.App;
import org.ixdelor.util.UsuarioPermissionError;
import org.ixdelor.util.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class Usuario implements Parcelable{
		
	private Integer co_usuari;
	private String no_person;
	private String no_corper;
	private String no_coredu;
	private String no_anonim;
	private Integer co_fotper;
	private CentroEstudio cenest;
	private String ds_biogra;
	private Especialidad especialidad;
	private Boolean il_ediper;
	/**
	 * Starts false so isVerified can unbox it on an instance made with the no-arg constructor; the
	 * JSON constructor passes false as the default for a missing key.
	 */
	private Boolean il_valper = false;
	private Boolean il_usupos;
	private String no_mensaj;
	/**
	 * Like il_valper, it is false rather than null in the no-arg case and gets false as its JSON
	 * default.
	 */
	private Boolean il_supusu = false;
	private String co_refere;
	private Long fb_usuari;
	private Contadores contadores;
	private Ciudad ciudad;
	private Float ca_estrel;
	private Boolean il_usunew;
	private String no_especi;
	private Integer co_ciudad;
	private Boolean il_carnet;
	/**
	 * The JSON this object was built from; writeToParcel serializes only this, so a null here
	 * parcels as an empty user.
	 */
	private JSONObject json;
	
	/**
	 * Leaves every field null except il_valper and il_supusu, which stay false; CREATOR returns
	 * this when the parcel holds no usable JSON.
	 */
	public Usuario() {}

	/**
	 * App.getContext() must return the App instance with its catalogs available, because three
	 * fields are looked up there by code rather than read as text. Keys missing from j_usu get the
	 * default passed to each Util getter: null for most fields, false for il_valper and il_supusu.
	 */
	public Usuario(JSONObject j_usu) throws JSONException {
		this.json = j_usu;
		this.co_usuari = Util.getIntFromJson(j_usu, "co_usuari",null);
		this.no_person = Util.getStringFromJson(j_usu, "no_person",null);
		this.no_anonim = Util.getStringFromJson(j_usu, "no_anonim",null);
		this.co_fotper = Util.getIntFromJson(j_usu, "co_fotper",null);
		// The catalog receives the co_cenest code, which is null when the key is missing; what it
		// returns for that depends on the catalog.
		this.cenest = ((App)App.getContext()).getCatalogos().getCentroEstudio(Util.getIntFromJson(j_usu, "co_cenest",null));
		this.ds_biogra = Util.getStringFromJson(j_usu, "ds_biogra",null);
		this.no_corper = Util.getStringFromJson(j_usu, "no_corper",null);
		this.no_coredu = Util.getStringFromJson(j_usu, "no_coredu",null);
		this.especialidad = ((App)App.getContext()).getCatalogos().getEspecialidad(Util.getIntFromJson(j_usu, "co_especi", null));
		this.il_usupos = Util.getBooleanFromJson(j_usu, "il_usupos",null);
		this.no_mensaj = Util.getStringFromJson(j_usu, "no_mensaj",null);
		this.il_ediper = Util.getBooleanFromJson(j_usu, "il_ediper",null);
		this.il_valper = Util.getBooleanFromJson(j_usu, "il_valper",false);
		this.co_refere = Util.getStringFromJson(j_usu, "co_refere",null);
		this.fb_usuari = Util.getLongFromJson(j_usu, "fb_usuari",null);
		this.il_supusu = Util.getBooleanFromJson(j_usu, "il_supusu",false);
		this.ciudad = ((App)App.getContext()).getCatalogos().getCiudad(Util.getIntFromJson(j_usu, "co_ciudad",null));
		this.ca_estrel =  Util.getFloatFromJson(j_usu, "ca_estrel",null);
		this.il_usunew = Util.getBooleanFromJson(j_usu, "il_usunew",null);
		this.no_especi = Util.getStringFromJson(j_usu, "no_especi",null);
	    // Keeps the raw city code next to the Ciudad resolved from the same key above.
	    this.co_ciudad = Util.getIntFromJson(j_usu, "co_ciudad",null);
	    this.il_carnet = Util.getBooleanFromJson(j_usu, "il_carnet",null);
	}

	public Integer getCo_usuari() {
		return co_usuari;
	}

	public void setCo_usuari(Integer co_usuari) {
		this.co_usuari = co_usuari;
	}

	public String getNo_person() {
		return no_person;
	}

	public void setNo_person(String no_person) {
		this.no_person = no_person;
	}

	public String getNo_corper() {
		return no_corper;
	}

	public void setNo_corper(String no_corper) {
		this.no_corper = no_corper;
	}

	public String getNo_coredu() {
		return no_coredu;
	}

	public void setNo_coredu(String no_coredu) {
		this.no_coredu = no_coredu;
	}

	public String getNo_anonim() {
		return no_anonim;
	}

	public void setNo_anonim(String no_anonim) {
		this.no_anonim = no_anonim;
	}

	public Integer getCo_fotper() {
		return co_fotper;
	}

	public void setCo_fotper(Integer co_fotper) {
		this.co_fotper = co_fotper;
	}

	public CentroEstudio getCenest() {
		return cenest;
	}

	public void setCenest(CentroEstudio cenest) {
		this.cenest = cenest;
	}

	public String getDs_biogra() {
		return ds_biogra;
	}

	public void setDs_biogra(String ds_biogra) {
		this.ds_biogra = ds_biogra;
	}

	public Especialidad getEspecialidad() {
		return especialidad;
	}

	public void setEspecialidad(Especialidad especialidad) {
		this.especialidad = especialidad;
	}

	public Boolean getIl_ediper() {
		return il_ediper;
	}

	public void setIl_ediper(Boolean il_ediper) {
		this.il_ediper = il_ediper;
	}

	public Boolean getIl_valper() {
		return il_valper;
	}

	public void setIl_valper(Boolean il_valper) {
		this.il_valper = il_valper;
	}

	public Contadores getContadores() {
		return contadores;
	}
	public void setContadores(Contadores contadores) {
		this.contadores = contadores;
	}

	public String getCo_refere() {
		return co_refere;
	}

	public void setCo_refere(String co_refere) {
		this.co_refere = co_refere;
	}

	public Long getFb_usuari() {
		return fb_usuari;
	}

	public void setFb_usuari(Long fb_usuari) {
		this.fb_usuari = fb_usuari;
	}

	public Boolean getIl_supusu() {
		return il_supusu;
	}

	public void setIl_supusu(Boolean il_supusu) {
		this.il_supusu = il_supusu;
	}

	public Ciudad getCiudad() {
		return ciudad;
	}

	public void setCiudad(Ciudad ciudad) {
		this.ciudad = ciudad;
	}

	public Float getCa_estrel() {
		return ca_estrel;
	}

	public void setCa_estrel(Float ca_estrel) {
		this.ca_estrel = ca_estrel;
	}

	public Boolean getIl_usunew() {
		return il_usunew;
	}

	public void setIl_usunew(Boolean il_usunew) {
		this.il_usunew = il_usunew;
	}

	public String getNo_especi() {
		return no_especi;
	}

	public void setNo_especi(String no_especi) {
		this.no_especi = no_especi;
	}

	public Integer getCo_ciudad() {
		return co_ciudad;
	}

	public void setCo_ciudad(Integer co_ciudad) {
		this.co_ciudad = co_ciudad;
	}

	public Boolean getIl_carnet() {
		return il_carnet;
	}

	public void setIl_carnet(Boolean il_carnet) {
		this.il_carnet = il_carnet;
	}

	/**
	 * True only when the validated flag is set and an fb_usuari id is present; for example,
	 * il_valper true with fb_usuari null gives false.
	 */
	public boolean isVerified(){
		return il_valper && fb_usuari != null;
	}
	
	public Boolean getIl_usupos() {
		return il_usupos;
	}

	public void setIl_usupos(Boolean il_usupos) {
		this.il_usupos = il_usupos;
	}

	public String getNo_mensaj() {
		return no_mensaj;
	}

	public void setNo_mensaj(String no_mensaj) {
		this.no_mensaj = no_mensaj;
	}

	/**
	 * Reverse of writeToParcel: reads the single string written there and reparses it with the
	 * JSON constructor. A null string or malformed JSON yields an empty Usuario instead of null.
	 */
	public static final Parcelable.Creator<Usuario> CREATOR
	        = new Parcelable.Creator<Usuario>() {
	    @Override
	    public Usuario createFromParcel(Parcel in) {
	        String jsonStr = in.readString();
	        if(jsonStr != null){
	            try {
	                return new Usuario(new JSONObject(jsonStr));
	            } catch (JSONException e) {}
	        }
	        return new Usuario();
	    }
	
	    @Override
	    public Usuario[] newArray(int size) {
	        return new Usuario[size];
	    }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes json as one string, or null; fields set after construction are not written unless
		// json was also replaced through setJson.
		JSONObject j = getJson();
		dest.writeString(j != null ? j.toString() : null);
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
	
	public UsuarioPermissionError getPublishPermissionErrorMessage(){
		// An error carrying no_mensaj is returned only when posting is not allowed; otherwise,
		// and when the flag is missing, the result is null.
		return Boolean.FALSE.equals(il_usupos) ? new UsuarioPermissionError(no_mensaj, true) : null;
	}
}
