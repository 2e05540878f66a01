/*
 * Holds seven in-memory catalog lists plus an Emoji and a Long fe_update, with lookup, add, delete
 * and replace by each element's integer code. Each operation is a linear scan that acts on the
 * first element whose code matches, so codes are expected to be unique within a list. Plain
 * getters hand out the live lists, while the three Clone getters return new lists built with each
 * element's copy constructor. Being Serializable, the object can be written with Java
 * serialization only if every element type and Emoji are Serializable too.
 */
package org.ixdelor.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Catalogos implements Serializable {
	
	/**
	 * Lists start empty so adds and lookups work on a new instance; each setter stores the
	 * caller's list itself, so later changes on either side are shared.
	 */
	private List<Especialidad> l_especi = new ArrayList<>();
	private List<Etiqueta> l_etique = new ArrayList<>();
	private List<Privacidad> l_privac = new ArrayList<>();
	private List<Actividad> l_activi = new ArrayList<>();
	private List<Pais> l_pais = new ArrayList<>();
	private List<Ciudad> l_ciudad = new ArrayList<>();
	private List<CentroEstudio> l_cenest = new ArrayList<>();
	private Emoji emojis;

    public Long getFe_update() {
        return fe_update;
    }

    public void setFe_update(Long fe_update) {
        this.fe_update = fe_update;
    }

    /**
     * Boxed, so it reads null until setFe_update is called.
     */
    private Long fe_update;
	
	public Catalogos() {
	}
	
	public List<Especialidad> getL_especi() {
		return l_especi;
	}
	
	/**
	 * Returns a new ArrayList in the same order, filled through Especialidad's copy constructor,
	 * so adding or removing on the result leaves l_especi unchanged.
	 */
	public List<Especialidad> getL_especiClone() {
		List<Especialidad> l_clone = new ArrayList<>();
		for(Especialidad e : l_especi)
			l_clone.add(new Especialidad(e));
		return l_clone;
	}

	public void setL_especi(List<Especialidad> l_especi) {
		this.l_especi = l_especi;
	}

	public List<Etiqueta> getL_etique() {
		return l_etique;
	}
	
	/**
	 * Builds a new list, in original order, of the elements whose getIl_activo() is true; the
	 * elements are shared, not copied, and no active entries gives an empty list.
	 */
	public List<Etiqueta> getL_etique_activas(){
		List<Etiqueta> l_eti = new ArrayList<>();
		for (Etiqueta eti : l_etique) {
			if(eti.getIl_activo())
				l_eti.add(eti);
		}
		return l_eti;
	}

	public void setL_etique(List<Etiqueta> l_etique) {
		this.l_etique = l_etique;
	}

	public List<Privacidad> getL_privac() {
		return l_privac;
	}

	public void setL_privac(List<Privacidad> l_privac) {
		this.l_privac = l_privac;
	}

	public List<Actividad> getL_activi() {
		return l_activi;
	}

	public void setL_activi(List<Actividad> l_activi) {
		this.l_activi = l_activi;
	}

	public List<Pais> getL_pais() {
		return l_pais;
	}

	public void setL_pais(List<Pais> l_pais) {
		this.l_pais = l_pais;
	}

	public List<Ciudad> getL_ciudad() {
		return l_ciudad;
	}
	
	public List<Ciudad> getL_ciudadClone() {
		List<Ciudad> l_clone = new ArrayList<>();
		for(Ciudad c : l_ciudad)
			l_clone.add(new Ciudad(c));
		return l_clone;
	}

	public void setL_ciudad(List<Ciudad> l_ciudad) {
		this.l_ciudad = l_ciudad;
	}

	public List<CentroEstudio> getL_cenest() {
		return l_cenest;
	}

	public List<CentroEstudio> getL_cenestClone() {
		List<CentroEstudio> l_clone = new ArrayList<>();
		for(CentroEstudio c : l_cenest)
			l_clone.add(new CentroEstudio(c));
		return l_clone;
	}

	public void setL_cenest(List<CentroEstudio> l_cenest) {
		this.l_cenest = l_cenest;
	}

    public Emoji getEmojis() {
        return emojis;
    }

    public void setEmojis(Emoji emojis) {
        this.emojis = emojis;
    }

    /**
     * cod must be non-null, since intValue() is called on it, and so must each element's code.
     * Only the first match is removed, and the break right after remove is required because
     * continuing the for-each after a structural change can throw ConcurrentModificationException.
     * No match leaves the list unchanged.
     */
    public void deleteEspecialidad(Integer cod){
		for(Especialidad e : l_especi) {
	    	if(e.getCo_especi().intValue() == cod.intValue()) {
	    		l_especi.remove(e);
	    		break;
			}
		}
    }
    
    /**
     * Same first-match removal and non-null rule as deleteEspecialidad, keyed on getCo_etique().
     */
    public void deleteEtiqueta(Integer cod){
		for(Etiqueta e : l_etique) {
	    	if(e.getCo_etique().intValue() == cod.intValue()) {
	    		l_etique.remove(e);
	    		break;
			}
		}
    }
    
    public void deletePrivacidad(Integer cod){
		for(Privacidad e : l_privac) {
			if(e.getCo_privac().intValue() == cod.intValue()) {
				l_privac.remove(e);
				break;
			}
		}
    }
    
    public void deleteActividad(Integer cod){
		for(Actividad a : l_activi) {
			if(a.getCo_activi().intValue() == cod.intValue()) {
				l_activi.remove(a);
				break;
			}
		}
    }
    
    public void deletePais(Integer cod){
		for(Pais p : l_pais) {
			if(p.getCo_pais().intValue() == cod.intValue()) {
				l_pais.remove(p);
				break;
			}
		}
    }
    
    public void deleteCiudad(Integer cod){
		for(Ciudad c : l_ciudad) {
			if(c.getCo_ciudad().intValue() == cod.intValue()) {
				l_ciudad.remove(c);
				break;
			}
		}
    }
    
    /**
     * Last of the seven deletes; it keeps the same break after remove.
     */
    public void deleteCenest(Integer cod){
		for(CentroEstudio c : l_cenest) {
			if(c.getCo_cenest().intValue() == cod.intValue()) {
				l_cenest.remove(c);
				break;
			}
		}
    }
    
    /**
     * Appends without checking for an existing code; a duplicate is never seen by get, replace or
     * delete, which all stop at the first match.
     */
    public void addEspecialidad(Especialidad e){
    	l_especi.add(e);
    }
    
    public void addEtiqueta(Etiqueta e){
    	l_etique.add(e);
    }
    
    public void addPrivacidad(Privacidad e){
    	l_privac.add(e);
    }
    
    public void addActividad(Actividad a){
    	l_activi.add(a);
    }
    
    public void addPais(Pais p){
    	l_pais.add(p);
    }
    
    public void addCiudad(Ciudad c){
    	l_ciudad.add(c);
    }
    
    public void addCenest(CentroEstudio c){
    	l_cenest.add(c);
    }
    
    /**
     * A null code returns null without scanning. Example: with codes [3, 7], getEspecialidad(7)
     * returns the second element itself, not a copy, and getEspecialidad(5) returns null.
     */
    public Especialidad getEspecialidad(Integer co_especi){
    	if(co_especi != null) {
			for(Especialidad especialidad : l_especi)
				if(especialidad.getCo_especi().intValue() == co_especi.intValue())
					return especialidad;
		}
		return null;
    }
    
    public Etiqueta getEtiqueta(Integer co_etique){
    	if(co_etique != null) {
			for(Etiqueta etiqueta : l_etique)
				if(etiqueta.getCo_etique().intValue() == co_etique.intValue())
					return etiqueta;
		}
		return null;
    }
    
    public Privacidad getPrivacidad(Integer co_privac){
    	if(co_privac != null) {
			for(Privacidad privacidad : l_privac)
				if(privacidad.getCo_privac().intValue() == co_privac.intValue())
					return privacidad;
		}
		return null;
    }
    
    public Actividad getActividad(Integer co_activi){
    	if(co_activi != null) {
			for(Actividad actividad : l_activi)
				if(actividad.getCo_activi().intValue() == co_activi.intValue())
					return actividad;
		}
		return null;
    }
    
    public Pais getPais(Integer co_pais){
		// Logs the whole list's string form on every call, before the null check.
		Log.i("Catalogos", "Entro al metodo getPais -> " + l_pais);
    	if(co_pais != null) {
			for(Pais pais : l_pais)
				if(pais.getCo_pais().intValue() == co_pais.intValue())
					return pais;
		}
		return null;
    }
    
    public Ciudad getCiudad(Integer co_ciudad){
    	if(co_ciudad != null) {
			for(Ciudad ciudad : l_ciudad)
				if(ciudad.getCo_ciudad().intValue() == co_ciudad.intValue())
					return ciudad;
		}
		return null;
    }
    
    public CentroEstudio getCentroEstudio(Integer co_cenest){
    	if(co_cenest != null) {
			for(CentroEstudio cenest : l_cenest)
				if(cenest.getCo_cenest().intValue() == co_cenest.intValue())
					return cenest;
		}
		return null;
    }
    
    /**
     * Matches on the argument's code, which must be non-null, and overwrites at the same index so
     * order is kept. Example: with codes [4, 9], passing an object with code 9 sets index 1. A
     * null argument or an unknown code changes nothing, and nothing is appended.
     */
    public void replaceEspecialidad(Especialidad especi){
    	if(especi != null) {
			for(int i=0; i<l_especi.size(); i++)
				if(l_especi.get(i).getCo_especi().intValue() == especi.getCo_especi().intValue()) {
					l_especi.set(i, especi);
					break;
				}
		}
    }
    
    public void replaceEtiqueta(Etiqueta etique){
    	if(etique != null) {
			for(int i=0; i<l_etique.size(); i++)
				if(l_etique.get(i).getCo_etique().intValue() == etique.getCo_etique().intValue()) {
					l_etique.set(i, etique);
					break;
				}
		}
    }
    
    public void replacePrivacidad(Privacidad privac){
    	if(privac != null) {
			for(int i=0; i<l_privac.size(); i++)
				if(l_privac.get(i).getCo_privac().intValue() == privac.getCo_privac().intValue()) {
					l_privac.set(i, privac);
					break;
				}
		}
    }
    
    public void replaceActividad(Actividad activi){
    	if(activi != null) {
			for(int i=0; i<l_activi.size(); i++)
				if(l_activi.get(i).getCo_activi().intValue() == activi.getCo_activi().intValue()) {
					l_activi.set(i, activi);
					break;
				}
		}
    }
    
    public void replacePais(Pais pais){
    	if(pais != null) {
			for(int i=0; i<l_pais.size(); i++)
				if(l_pais.get(i).getCo_pais().intValue() == pais.getCo_pais().intValue()) {
					l_pais.set(i, pais);
					break;
				}
		}
    }
    
    public void replaceCiudad(Ciudad ciudad){
    	if(ciudad != null) {
			for(int i=0; i<l_ciudad.size(); i++)
				if(l_ciudad.get(i).getCo_ciudad().intValue() == ciudad.getCo_ciudad().intValue()) {
					l_ciudad.set(i, ciudad);
					break;
				}
		}
    }
    
    /**
     * Same in-place rule as replaceEspecialidad, applied to l_cenest.
     */
    public void replaceCentroEstudio(CentroEstudio cenest){
    	if(cenest != null) {
			for(int i=0; i<l_cenest.size(); i++)
				if(l_cenest.get(i).getCo_cenest().intValue() == cenest.getCo_cenest().intValue()) {
					l_cenest.set(i, cenest);
					break;
				}
		}
    }

}
