package com.raltatro.retrofit;

import com.raltatro.retrofit.obj.Remote;
import com.raltatro.retrofit.obj.Station;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The weather API of the cloud (Retrofit 1). A station the cloud does not know is answered with
 * an empty object, whose stationId is not set.
 */
public interface SessionService {

    @GET("/station/{stationId}")
    void getStation(@Path("stationId") String stationId, Callback<Station> callback);

    @POST("/station/{stationId}")
    void registerStation(@Path("stationId") String stationId,
                         @Query("name") String name,
                         @Query("latitude") float latitude,
                         @Query("longitude") float longitude,
                         @Query("altitude") float altitude,
                         @Query("locationName") String locationName,
                         @Query("slot0") String slot0,
                         @Query("slot1") String slot1,
                         @Query("slot2") String slot2,
                         @Query("slot3") String slot3,
                         Callback<Station> callback);

    @DELETE("/station/{stationId}")
    void unregisterStation(@Path("stationId") String stationId, Callback<Void> callback);

    @POST("/station/{stationId}/remote")
    void registerRemote(@Path("stationId") String stationId,
                        @Query("token") String token,
                        @Query("deviceType") int deviceType,
                        Callback<Remote> callback);

    @PUT("/remote/{token}")
    void updateRemote(@Path("token") String oldToken, @Query("newToken") String newToken,
                      Callback<Void> callback);

    @DELETE("/station/{stationId}/remote/{token}")
    void unregisterRemote(@Path("stationId") String stationId, @Path("token") String token,
                          Callback<Void> callback);
}
