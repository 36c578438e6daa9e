/*
 * Pairs a lowercase country code with a display name; equals and hashCode use only the code, while
 * compareTo and toString use the name.
 */
package com.evmelia.ironicons;

import androidx.annotation.NonNull;

import java.util.Locale;

public class Country implements Comparable<Country> {

    String code;
    private final String name;

    Country(String code, String name) {
        // Lowercased with the US locale so the result does not depend on the device locale; a null
        // code throws NullPointerException here.
        this.code = code.toLowerCase(Locale.US);
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }

        Country other = (Country) obj;
        if (this.code == null) {
            return other.code == null;
        } else {
            return this.code.equals(other.code);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 31 * 1 gives 31, then the code's hash is added, so equal codes always give equal hashes,
        // matching equals.
        result = prime * result;
        result += ((this.code == null) ? 0 : this.code.hashCode());
        return result;
    }

    @Override @NonNull
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(@NonNull Country country) {
        // Orders by name, so two countries with the same name compare as 0 even when their codes
        // differ.
        return this.name.compareTo(country.name);
    }
}
