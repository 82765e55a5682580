/*
 * Process-wide holder, in static fields, of the current city and region and of the source of
 * weather data. setProvider stores a LocationProvider and registers forwardingListener with it.
 * The provider's locality and subregion callbacks then go through setCity and setRegion, which
 * notify the entries of listeners only on real changes. Weather queries are delegated to the
 * provider, so setProvider must be called before them.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class LocationRegistry {

    public static interface LocationProvider {

        Coordinates getLastLocation();

        WeatherInfo getForecast(double latitude, double longitude);

        void addListener(LocationListener listener);
    }

    public interface LocationListener {
        void onLocalityChanged(String newLocality);

        void onSubregionChanged(String newSubregion);
    }

    public static LocationProvider provider;
    /**
     * Last values passed to setCity and setRegion; null means unknown.
     */
    public static String city, region;
    /**
     * Callers add and remove entries directly; no method here manages this list.
     */
    public static List<LocationListener> listeners = new ArrayList<LocationListener>();
    public static LocationListener forwardingListener = new LocationListener() {

        @Override
        public void onSubregionChanged(String newSubregion) {
            LocationRegistry.setRegion(newSubregion);
        }

        @Override
        public void onLocalityChanged(String newLocality) {
            LocationRegistry.setCity(newLocality);
        }
    };

    public static class WeatherInfo {
        public String title, subtitle, description, iconUrl;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }
    }

    public static class Coordinates {
        public double latitude, longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static WeatherInfo getCurrentWeather() {
        Coordinates l = provider.getLastLocation();
        // Returns null when the provider has no last location yet.
        if (l == null) return null;
        return getWeatherAt(l.getLatitude(), l.getLongitude());
    }

    public static WeatherInfo getWeatherAt(double latitude, double longitude) {
        return provider.getForecast(latitude, longitude);
    }

    public static void setProvider(LocationProvider provider) {
        LocationRegistry.provider = provider;
        provider.addListener(forwardingListener);
    }

    public static void setCity(String city) {
        boolean changed = false;
        // A change is null to a value, a value to null, or two unequal strings. Setting the same
        // city again, or null twice, notifies nobody.
        if ((city == null && LocationRegistry.city!=null) || (city!=null && LocationRegistry.city==null) ||
                (city!=null && LocationRegistry.city!=null && !LocationRegistry.city.equals(city))  ) changed = true;
        LocationRegistry.city = city;
        if (changed) for (LocationListener listener : listeners) {
            // An exception from one listener is swallowed so the remaining listeners still get the
            // new value.
            try {listener.onLocalityChanged(city);} catch (Exception e)  {}
        }
    }


    public static void setRegion(String region) {
        boolean changed = false;
        // Same change test as setCity, applied to the region.
        if ((region == null && LocationRegistry.region!=null) || (region!=null && LocationRegistry.region==null) ||
                (region!=null && LocationRegistry.region!=null && !LocationRegistry.region.equals(region))  ) changed = true;
        LocationRegistry.region = region;
        if (changed) for (LocationListener listener : listeners) {
            try {listener.onSubregionChanged(region);} catch (Exception e) {}
        }
    }
}
