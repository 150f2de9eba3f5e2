/* Stands in for the C++ runtime library "c++_shared" that GeographicUtils loads before
 * geographic-utils: an empty library that brings in the machine's C++ runtime (libstdc++). */
