/*
 * Builds the app's single Room database in the singleton component and hands out its four DAOs to
 * anything that injects them. Every DAO provider reads from that one database instance, which is
 * set up once with a migration chain and a creation callback.
 */
package com.lorrovo.rutinas.di

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lorrovo.rutinas.data.account.ACCOUNT_MIGRATION_1_2
import com.lorrovo.rutinas.data.account.SECURITY_MIGRATION_2_3
import com.lorrovo.rutinas.data.account.installContactConstraints
import com.lorrovo.rutinas.data.local.CambioPendienteDao
import com.lorrovo.rutinas.data.local.EjecucionDao
import com.lorrovo.rutinas.data.local.MIGRATION_3_4
import com.lorrovo.rutinas.data.local.MIGRATION_4_5
import com.lorrovo.rutinas.data.local.RegistroEventoDao
import com.lorrovo.rutinas.data.local.RutinaDao
import com.lorrovo.rutinas.data.local.RutinaDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideRutinaDatabase(
        @ApplicationContext context: Context
    ): RutinaDatabase =
        Room.databaseBuilder(context, RutinaDatabase::class.java, "helpi-rutinas.db")
            .addMigrations(ACCOUNT_MIGRATION_1_2, SECURITY_MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .addCallback(object : RoomDatabase.Callback() {
                // Room calls this only when the database file is first created, not when an
                // existing file is upgraded through the migrations above.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    installContactConstraints(db)
                }
            })
            .build()

    /**
     * Unscoped, so Hilt calls the accessor on each injection, but always on the one shared
     * database.
     */
    @Provides fun provideRutinaDao(db: RutinaDatabase): RutinaDao = db.rutinaDao()
    @Provides fun provideEjecucionDao(db: RutinaDatabase): EjecucionDao = db.ejecucionDao()
    @Provides fun provideRegistroEventoDao(db: RutinaDatabase): RegistroEventoDao = db.registroEventoDao()
    @Provides fun provideCambioPendienteDao(db: RutinaDatabase): CambioPendienteDao = db.cambioPendienteDao()
}
