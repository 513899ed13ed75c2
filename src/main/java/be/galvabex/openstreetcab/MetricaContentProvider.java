/*
 * Subclasses the Yandex Metrica content provider without adding or changing anything.
 */
package be.galvabex.openstreetcab;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider { }
